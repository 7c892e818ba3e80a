/*
 * Carries one opaque HUD event from server to client, tagged with its session, the source instance
 * that raised it and an event type id. The byte body is capped at MAX_PAYLOAD_BYTES in the
 * constructor, which applies both to payloads built for sending and to ones decoded from the
 * network.
 */
package com.brabefen.taov.core.weaponhud.network;

import com.brabefen.taov.core.TaovCore;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record ClientboundWeaponHudEventPayload(
    @NotNull UUID sessionId,
    @NotNull UUID sourceInstanceId,
    @NotNull ResourceLocation eventTypeId,
    byte @NotNull [] payload
) implements CustomPacketPayload {
    public static final int MAX_PAYLOAD_BYTES = 16 * 1024;

    public static final Type<ClientboundWeaponHudEventPayload> TYPE = new Type<>(
        TaovCore.id("weapon_hud/event")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundWeaponHudEventPayload> STREAM_CODEC =
        StreamCodec.ofMember(ClientboundWeaponHudEventPayload::write, ClientboundWeaponHudEventPayload::read);

    public ClientboundWeaponHudEventPayload {
        // Arrays.copyOf always makes a new array, so later changes to the caller's array do not
        // reach the record. Longer bodies are cut to their first bytes, so 20000 bytes become
        // 16384.
        payload = Arrays.copyOf(payload, Math.min(payload.length, MAX_PAYLOAD_BYTES));
    }

    /**
     * Field order here must match read exactly, because the fields are written without tags.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.sessionId);
        buffer.writeUUID(this.sourceInstanceId);
        buffer.writeResourceLocation(this.eventTypeId);
        ByteBufCodecs.BYTE_ARRAY.encode(buffer, this.payload);
    }

    @NotNull
    private static ClientboundWeaponHudEventPayload read(RegistryFriendlyByteBuf buffer) {
        UUID sessionId = buffer.readUUID();
        UUID sourceId = buffer.readUUID();
        ResourceLocation eventTypeId = buffer.readResourceLocation();
        byte[] payload = ByteBufCodecs.BYTE_ARRAY.decode(buffer);
        return new ClientboundWeaponHudEventPayload(sessionId, sourceId, eventTypeId, payload);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
