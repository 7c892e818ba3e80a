/*
 * Carries a snapshot of a cannon mount's ordnance from server to client, keyed by dimension id and
 * block position. STREAM_CODEC routes encoding to write and decoding to read. Both walk the same
 * field order: dimension, position, loaded shots, optional next shot, then the cycle fields.
 * writeSlot and readSlot handle each ammo slot, so a field added on one side must be added at the
 * same point on the other, or every later field is misread.
 */
package com.brabefen.taov.weapons.infrastructure.network;

import com.brabefen.taov.core.cannon.mount.CannonAmmoSlot;
import com.brabefen.taov.core.cannon.mount.CannonCycleKind;
import com.brabefen.taov.core.cannon.mount.CannonCycleView;
import com.brabefen.taov.core.cannon.mount.CannonMountOrdnanceView;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public record ClientboundCannonMountOrdnancePayload(
        @NotNull ResourceLocation dimension,
        @NotNull BlockPos pos,
        @NotNull CannonMountOrdnanceView view
) implements CustomPacketPayload {
    /**
     * Shared bound: write sends at most this many loaded shots and read rejects any larger count.
     */
    private static final int MAX_LOADED_SHOTS = 2;

    public static final Type<ClientboundCannonMountOrdnancePayload> TYPE =
            new Type<>(TaovWeapons.id("cannon_mount_ordnance"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCannonMountOrdnancePayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write((RegistryFriendlyByteBuf) buf),
                    buf -> read((RegistryFriendlyByteBuf) buf)
            );


    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeResourceLocation(dimension);
        buf.writeBlockPos(pos);
        List<CannonAmmoSlot> loaded = view.loadedShots();
        // The count is clamped before the loop so it matches the number of slots that follow. With
        // three loaded shots this writes 2, then only the first two slots.
        buf.writeVarInt(Math.min(loaded.size(), MAX_LOADED_SHOTS));
        for (int i = 0; i < Math.min(loaded.size(), MAX_LOADED_SHOTS); i++) {
            writeSlot(buf, loaded.get(i));
        }
        // A presence flag comes before the optional slot so read knows whether slot bytes follow.
        buf.writeBoolean(view.nextShot().isPresent());
        view.nextShot().ifPresent(slot -> writeSlot(buf, slot));
        CannonCycleView cycle = view.cycle();
        // The kind is sent as its enum ordinal, so reordering CannonCycleKind constants changes
        // what the client decodes.
        buf.writeEnum(cycle.kind());
        buf.writeVarInt(cycle.remainingTicks());
        buf.writeVarInt(cycle.totalTicks());
        buf.writeVarLong(cycle.sampledGameTick());
    }

    @NotNull
    private static ClientboundCannonMountOrdnancePayload read(RegistryFriendlyByteBuf buf) {
        ResourceLocation dimension = buf.readResourceLocation();
        BlockPos pos = buf.readBlockPos();
        int loadedSize = buf.readVarInt();
        // A count outside 0..2 never comes from write. Throwing here stops such a packet before
        // any slot bytes are consumed.
        if (loadedSize < 0 || loadedSize > MAX_LOADED_SHOTS) {
            throw new IllegalArgumentException("Invalid cannon mount loaded-shot count: " + loadedSize);
        }

        ArrayList<CannonAmmoSlot> loaded = new ArrayList<>(loadedSize);
        for (int i = 0; i < loadedSize; i++) {
            loaded.add(readSlot(buf));
        }

        Optional<CannonAmmoSlot> next = buf.readBoolean()
                ? Optional.of(readSlot(buf))
                : Optional.empty();
        // Java evaluates constructor arguments left to right, which matches the write order: kind,
        // remaining ticks, total ticks, sampled game tick.
        CannonCycleView cycle = new CannonCycleView(
                buf.readEnum(CannonCycleKind.class),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarLong()
        );
        return new ClientboundCannonMountOrdnancePayload(
                dimension,
                pos,
                new CannonMountOrdnanceView(loaded, next, cycle)
        );
    }

    private static void writeSlot(RegistryFriendlyByteBuf buf, CannonAmmoSlot slot) {
        // The optional codec also accepts an empty stack, so a slot can carry no item.
        // displayCount travels separately from the stack's own count.
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, slot.stack());
        buf.writeVarInt(slot.displayCount());
    }

    @NotNull
    private static CannonAmmoSlot readSlot(RegistryFriendlyByteBuf buf) {
        return new CannonAmmoSlot(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarInt());
    }
}
