/*
 * Network payload for a seat rangefinder request: a body id, a mount id, a seat block position,
 * two permission flags, and a ray stored as six doubles for origin and direction. It can be built
 * from raw components or from two Vec3 values, and both routes end in the compact constructor,
 * which replaces nulls and non-finite numbers. write and read move the same eleven fields in one
 * fixed order, and origin() and direction() rebuild the vectors from the stored components.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record ServerboundSeatRangefinderRequestPayload(
    UUID bodyId,
    String mountId,
    BlockPos seatTargetPos,
    boolean rangefinderAllowed,
    boolean bodyOnlyRangefinderAllowed,
    double originX,
    double originY,
    double originZ,
    double directionX,
    double directionY,
    double directionZ
) implements CustomPacketPayload {
    public static final Type<ServerboundSeatRangefinderRequestPayload> TYPE =
        new Type<>(TaovArcade.id("seat_rangefinder/request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSeatRangefinderRequestPayload> STREAM_CODEC =
        StreamCodec.ofMember(
            ServerboundSeatRangefinderRequestPayload::write,
            ServerboundSeatRangefinderRequestPayload::read
        );
    /**
     * Length limit for the mount id, shared by writeUtf and readUtf so both sides agree.
     */
    private static final int MAX_STRING_LENGTH = 256;

    /**
     * Normalizes every construction, decoding included: a null id, mount id or position is
     * replaced with a fixed value, and a non-null mount id is trimmed, so " a " is stored as "a".
     */
    public ServerboundSeatRangefinderRequestPayload {
        bodyId = bodyId == null ? new UUID(0L, 0L) : bodyId;
        mountId = mountId == null ? "" : mountId.trim();
        // immutable() keeps a mutable position held by the caller from changing the stored value
        // afterwards.
        seatTargetPos = seatTargetPos == null ? BlockPos.ZERO : seatTargetPos.immutable();
        originX = finiteOrZero(originX);
        originY = finiteOrZero(originY);
        originZ = finiteOrZero(originZ);
        // Each ray component is checked separately, so a direction of (NaN, 1, 0) is stored as (0,
        // 1, 0).
        directionX = finiteOrZero(directionX);
        directionY = finiteOrZero(directionY);
        directionZ = finiteOrZero(directionZ);
    }

    /**
     * A null origin or direction becomes three zeros, and the vector's components then pass
     * through the same finite check as raw input.
     */
    public ServerboundSeatRangefinderRequestPayload(
        UUID bodyId,
        String mountId,
        BlockPos seatTargetPos,
        boolean rangefinderAllowed,
        boolean bodyOnlyRangefinderAllowed,
        Vec3 origin,
        Vec3 direction
    ) {
        this(
            bodyId,
            mountId,
            seatTargetPos,
            rangefinderAllowed,
            bodyOnlyRangefinderAllowed,
            origin == null ? 0.0D : origin.x,
            origin == null ? 0.0D : origin.y,
            origin == null ? 0.0D : origin.z,
            direction == null ? 0.0D : direction.x,
            direction == null ? 0.0D : direction.y,
            direction == null ? 0.0D : direction.z
        );
    }

    /**
     * Returns a new Vec3 on each call, built from the stored components.
     */
    public Vec3 origin() {
        return new Vec3(this.originX, this.originY, this.originZ);
    }

    public Vec3 direction() {
        return new Vec3(this.directionX, this.directionY, this.directionZ);
    }

    /**
     * This write order is the wire format and must stay in step with the reads in read.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.bodyId);
        buffer.writeUtf(this.mountId, MAX_STRING_LENGTH);
        buffer.writeBlockPos(this.seatTargetPos);
        buffer.writeBoolean(this.rangefinderAllowed);
        buffer.writeBoolean(this.bodyOnlyRangefinderAllowed);
        buffer.writeDouble(this.originX);
        buffer.writeDouble(this.originY);
        buffer.writeDouble(this.originZ);
        buffer.writeDouble(this.directionX);
        buffer.writeDouble(this.directionY);
        buffer.writeDouble(this.directionZ);
    }

    private static ServerboundSeatRangefinderRequestPayload read(RegistryFriendlyByteBuf buffer) {
        return new ServerboundSeatRangefinderRequestPayload(
            buffer.readUUID(),
            buffer.readUtf(MAX_STRING_LENGTH),
            buffer.readBlockPos(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
