/*
 * Sends the client a periodic description of how a seat's view is bound: a level id, four body
 * UUIDs, the mount id, three block positions, an origin offset, a camera radius, two directions,
 * ballistics settings, a revision and a lifetime in ticks. The server builds it through of from
 * BodyId values and a SeatViewLink. The compact constructor fills defaults and clamps values.
 * STREAM_CODEC pairs write with read in one fixed field order, and the originModel accessors turn
 * the origin block and offsets into a point.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.content.mount.SeatBallisticsSettings;
import com.brabefen.taov.arcade.content.mount.SeatViewLink;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// Heartbeat carrying the resolved seat/provider bodies plus the seat view link data.
public record ClientboundSeatViewBindingHeartbeatPayload(
        String levelId,
        UUID bodyId,
        UUID baseBodyId,
        UUID providerBodyId,
        UUID originBodyId,
        String mountId,
        BlockPos seatTargetPos,
        BlockPos providerTargetPos,
        BlockPos originBasePos,
        double originOffsetX,
        double originOffsetY,
        double originOffsetZ,
        double cameraRadius,
        Direction fallbackDirection,
        Direction vehicleForwardDirection,
        SeatBallisticsSettings ballistics,
        long revision,
        long ttlTicks
) implements CustomPacketPayload {

    public static final Type<ClientboundSeatViewBindingHeartbeatPayload> TYPE =
            new Type<>(TaovArcade.id("seat_view_binding/heartbeat"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSeatViewBindingHeartbeatPayload> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundSeatViewBindingHeartbeatPayload::write, ClientboundSeatViewBindingHeartbeatPayload::read);

    private static final int MAX_STRING_LENGTH = 256;

    /**
     * Also runs on decode, so wire values get the same defaults. bodyId is normalized first
     * because the base, provider and origin ids fall back to it when null.
     */
    public ClientboundSeatViewBindingHeartbeatPayload {
        levelId = levelId == null ? "" : levelId.trim();
        bodyId = bodyId == null ? new UUID(0L, 0L) : bodyId;
        baseBodyId = baseBodyId == null ? bodyId : baseBodyId;
        providerBodyId = providerBodyId == null ? bodyId : providerBodyId;
        originBodyId = originBodyId == null ? bodyId : originBodyId;
        mountId = mountId == null ? "" : mountId.trim();
        // immutable() keeps a caller's mutable position from changing this payload afterwards, and
        // null positions become BlockPos.ZERO.
        seatTargetPos = seatTargetPos == null ? BlockPos.ZERO : seatTargetPos.immutable();
        providerTargetPos = providerTargetPos == null ? BlockPos.ZERO : providerTargetPos.immutable();
        originBasePos = originBasePos == null ? BlockPos.ZERO : originBasePos.immutable();
        originOffsetX = Double.isFinite(originOffsetX) ? originOffsetX : 0.0;
        originOffsetY = Double.isFinite(originOffsetY) ? originOffsetY : 0.0;
        originOffsetZ = Double.isFinite(originOffsetZ) ? originOffsetZ : 0.0;
        // Radius must be finite and positive, else it becomes 4.0. For example, 0.0, -1.5 or
        // infinity all become 4.0.
        cameraRadius = Double.isFinite(cameraRadius) && cameraRadius > 0.0 ? cameraRadius : 4.0;
        fallbackDirection = fallbackDirection == null ? Direction.NORTH : fallbackDirection;
        vehicleForwardDirection = vehicleForwardDirection == null ? Direction.SOUTH : vehicleForwardDirection;
        ballistics = ballistics == null ? SeatBallisticsSettings.DEFAULT : ballistics;
        // revision is clamped to at least 0 and ttlTicks to at least 1, so write never sends a
        // negative var-long and a lifetime of zero or less becomes one tick.
        revision = Math.max(0L, revision);
        ttlTicks = Math.max(1L, ttlTicks);
    }

    /**
     * Flattens server-side BodyId values and a SeatViewLink into wire fields. The level id is the
     * seat body's dimension location as a string, and the revision, offsets, radius and fallback
     * direction are taken from the link.
     */
    public static ClientboundSeatViewBindingHeartbeatPayload of(
            BodyId seatBodyId,
            BodyId baseBodyId,
            BodyId providerBodyId,
            BodyId originBodyId,
            SeatViewLink link,
            Direction vehicleForwardDirection,
            SeatBallisticsSettings ballistics,
            long ttlTicks
    ) {
        // Only baseBodyId may be null here, falling back to the seat body. seatBodyId,
        // providerBodyId, originBodyId and link are dereferenced directly, so null there throws a
        // NullPointerException.
        BodyId safeBaseBodyId = baseBodyId == null ? seatBodyId : baseBodyId;
        return new ClientboundSeatViewBindingHeartbeatPayload(
                seatBodyId.dimension().location().toString(),
                seatBodyId.id(),
                safeBaseBodyId.id(),
                providerBodyId.id(),
                originBodyId.id(),
                link.mountId(),
                link.seatTargetPos(),
                link.providerTargetPos(),
                link.originBasePos(),
                link.originOffsetX(),
                link.originOffsetY(),
                link.originOffsetZ(),
                link.cameraRadius(),
                link.fallbackDirection(),
                vehicleForwardDirection,
                ballistics,
                link.revision(),
                ttlTicks
        );
    }

    /**
     * The block corner plus 0.5 gives the block centre, and then the offset is added. For example,
     * originBasePos x=10 and originOffsetX=0.25 give 10.75. The Y and Z accessors work the same
     * way.
     */
    public double originModelX() {
        return originBasePos.getX() + 0.5 + originOffsetX;
    }

    public double originModelY() {
        return originBasePos.getY() + 0.5 + originOffsetY;
    }

    public double originModelZ() {
        return originBasePos.getZ() + 0.5 + originOffsetZ;
    }

    /**
     * The order here is the wire format and must stay in step with read. The ballistics block is
     * delegated to its own codec between the directions and the var-longs, and directions go as
     * enum ordinals.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(levelId, MAX_STRING_LENGTH);
        buffer.writeUUID(bodyId);
        buffer.writeUUID(baseBodyId);
        buffer.writeUUID(providerBodyId);
        buffer.writeUUID(originBodyId);
        buffer.writeUtf(mountId, MAX_STRING_LENGTH);
        buffer.writeBlockPos(seatTargetPos);
        buffer.writeBlockPos(providerTargetPos);
        buffer.writeBlockPos(originBasePos);
        buffer.writeDouble(originOffsetX);
        buffer.writeDouble(originOffsetY);
        buffer.writeDouble(originOffsetZ);
        buffer.writeDouble(cameraRadius);
        buffer.writeEnum(fallbackDirection);
        buffer.writeEnum(vehicleForwardDirection);
        SeatBallisticsSettings.STREAM_CODEC.encode(buffer, ballistics);
        buffer.writeVarLong(revision);
        buffer.writeVarLong(ttlTicks);
    }

    private static ClientboundSeatViewBindingHeartbeatPayload read(RegistryFriendlyByteBuf buffer) {
        return new ClientboundSeatViewBindingHeartbeatPayload(
                buffer.readUtf(MAX_STRING_LENGTH),
                buffer.readUUID(),
                buffer.readUUID(),
                buffer.readUUID(),
                buffer.readUUID(),
                buffer.readUtf(MAX_STRING_LENGTH),
                buffer.readBlockPos(),
                buffer.readBlockPos(),
                buffer.readBlockPos(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readEnum(Direction.class),
                buffer.readEnum(Direction.class),
                SeatBallisticsSettings.STREAM_CODEC.decode(buffer),
                buffer.readVarLong(),
                buffer.readVarLong()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
