/*
 * Tells the client whether a weapon HUD session for a seat is active, along with the sources
 * attached to it. The constructor caps the source list at MAX_SOURCES and copies it into an
 * unmodifiable list. The stream codec writes a VarInt count followed by each source in order.
 */
package com.brabefen.taov.core.weaponhud.network;

import com.brabefen.taov.core.TaovCore;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.core.weaponhud.WeaponHudSourceRef;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record ClientboundWeaponHudSessionPayload(
    @NotNull UUID sessionId,
    boolean active,
    @NotNull WeaponHudSeatRef seat,
    @NotNull List<WeaponHudSourceRef> sources
) implements CustomPacketPayload {
    public static final int MAX_SOURCES = 256;

    public static final Type<ClientboundWeaponHudSessionPayload> TYPE = new Type<>(
        TaovCore.id("weapon_hud/session")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundWeaponHudSessionPayload> STREAM_CODEC =
        StreamCodec.ofMember(ClientboundWeaponHudSessionPayload::write, ClientboundWeaponHudSessionPayload::read);

    public ClientboundWeaponHudSessionPayload {
        // List.copyOf rejects null elements, so a list holding a null fails here.
        sources = List.copyOf(sources.subList(0, Math.min(MAX_SOURCES, sources.size())));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.sessionId);
        buffer.writeBoolean(this.active);
        WeaponHudSeatRef.STREAM_CODEC.encode(buffer, this.seat);
        // The count written is at most 256, because the constructor has already trimmed the list.
        buffer.writeVarInt(this.sources.size());
        for (WeaponHudSourceRef source : this.sources) {
            WeaponHudSourceRef.STREAM_CODEC.encode(buffer, source);
        }
    }

    @NotNull
    private static ClientboundWeaponHudSessionPayload read(RegistryFriendlyByteBuf buffer) {
        UUID sessionId = buffer.readUUID();
        boolean active = buffer.readBoolean();
        WeaponHudSeatRef seat = WeaponHudSeatRef.STREAM_CODEC.decode(buffer);
        // A negative count is treated as zero. The preallocated capacity is bounded, so a large
        // count cannot reserve a huge list up front.
        int count = Math.max(0, buffer.readVarInt());
        ArrayList<WeaponHudSourceRef> sources = new ArrayList<>(Math.min(count, MAX_SOURCES));
        // Every announced entry is decoded so the buffer stays aligned for whatever follows, but
        // only the first 256 are kept. For example, 300 entries are all decoded and 256 are kept.
        for (int index = 0; index < count; index++) {
            WeaponHudSourceRef source = WeaponHudSourceRef.STREAM_CODEC.decode(buffer);
            if (index < MAX_SOURCES) {
                sources.add(source);
            }
        }
        return new ClientboundWeaponHudSessionPayload(sessionId, active, seat, sources);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
