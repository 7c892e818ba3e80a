/*
 * Carries a client request for a range reading along a direction for one source in a session, plus
 * whether the scope view is active. The wire format is two UUIDs, a boolean and three doubles,
 * written and read in that order. The direction is sent as given, with no normalisation on either
 * side, so a zero or non-unit vector arrives unchanged.
 */
package com.brabefen.taov.core.seatoptics.network;

import com.brabefen.taov.core.TaovCore;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record ServerboundSeatOpticsRangeRequestPayload(
        @NotNull UUID sessionId,
        @NotNull UUID sourceInstanceId,
        boolean scopeViewActive,
        @NotNull Vec3 direction
) implements CustomPacketPayload {
    public static final Type<ServerboundSeatOpticsRangeRequestPayload> TYPE =
            new Type<>(TaovCore.id("seat_optics/range_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSeatOpticsRangeRequestPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    ServerboundSeatOpticsRangeRequestPayload::write,
                    ServerboundSeatOpticsRangeRequestPayload::read
            );

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(sessionId);
        buffer.writeUUID(sourceInstanceId);
        // The flag goes before the direction, and read expects the same position.
        buffer.writeBoolean(scopeViewActive);
        // The vector is written as three raw doubles, x, y, z, with no length check.
        buffer.writeDouble(direction.x);
        buffer.writeDouble(direction.y);
        buffer.writeDouble(direction.z);
    }

    private static ServerboundSeatOpticsRangeRequestPayload read(RegistryFriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the Vec3 receives x, y, z in the order they
        // were written.
        return new ServerboundSeatOpticsRangeRequestPayload(
                buffer.readUUID(),
                buffer.readUUID(),
                buffer.readBoolean(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @Override
    public @NotNull UUID sessionId() {
        return sessionId;
    }

    @Override
    public @NotNull UUID sourceInstanceId() {
        return sourceInstanceId;
    }

    @Override
    public @NotNull Vec3 direction() {
        return direction;
    }
}
