/*
 * Records how a seat's view is tied to a provider block and an origin point: three block
 * positions, an offset from the origin block's center, a camera radius, a fallback direction, a
 * revision counter and optional body ids for the seat, provider and origin. The record's canonical
 * constructor repairs or defaults every field except the mount id, which must be non-blank. The
 * named-field Codec fills missing optional fields with defaults, the stream codecs carry one link
 * or a length-prefixed list, and both rebuild through the constructor; the with methods return
 * adjusted copies.
 */
package com.brabefen.taov.arcade.content.mount;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record SeatViewLink(
        BlockPos seatTargetPos,
        String mountId,
        BlockPos providerTargetPos,
        BlockPos originBasePos,
        double originOffsetX,
        double originOffsetY,
        double originOffsetZ,
        double cameraRadius,
        Direction fallbackDirection,
        long revision,
        Optional<UUID> seatBodyId,
        Optional<UUID> providerBodyId,
        Optional<UUID> originBodyId
) {
    /**
     * Directions are stored by their lowercase serialized name; an unknown or missing name decodes
     * as NORTH instead of failing.
     */
    private static final Codec<Direction> DIRECTION_CODEC = Codec.STRING
            .xmap(SeatViewLink::directionByName, Direction::getSerializedName);
    /**
     * UUIDs are stored as strings; UUID.fromString throws on a malformed string.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING
            .xmap(UUID::fromString, UUID::toString);

    /**
     * Missing optional fields take defaults that match the constructor's fallbacks: offsets 0,
     * radius 4, NORTH, revision 0 and no body ids. The three positions and mount_id are required.
     */
    public static final Codec<SeatViewLink> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    BlockPos.CODEC.fieldOf("seat_target_pos").forGetter(SeatViewLink::seatTargetPos),
                    Codec.STRING.fieldOf("mount_id").forGetter(SeatViewLink::mountId),
                    BlockPos.CODEC.fieldOf("provider_target_pos").forGetter(SeatViewLink::providerTargetPos),
                    BlockPos.CODEC.fieldOf("origin_base_pos").forGetter(SeatViewLink::originBasePos),
                    Codec.DOUBLE.optionalFieldOf("origin_offset_x", 0D).forGetter(SeatViewLink::originOffsetX),
                    Codec.DOUBLE.optionalFieldOf("origin_offset_y", 0D).forGetter(SeatViewLink::originOffsetY),
                    Codec.DOUBLE.optionalFieldOf("origin_offset_z", 0D).forGetter(SeatViewLink::originOffsetZ),
                    Codec.DOUBLE.optionalFieldOf("camera_radius", 4D).forGetter(SeatViewLink::cameraRadius),
                    DIRECTION_CODEC.optionalFieldOf("fallback_direction", Direction.NORTH).forGetter(SeatViewLink::fallbackDirection),
                    Codec.LONG.optionalFieldOf("revision", 0L).forGetter(SeatViewLink::revision),
                    UUID_CODEC.optionalFieldOf("seat_body_id").forGetter(SeatViewLink::seatBodyId),
                    UUID_CODEC.optionalFieldOf("provider_body_id").forGetter(SeatViewLink::providerBodyId),
                    UUID_CODEC.optionalFieldOf("origin_body_id").forGetter(SeatViewLink::originBodyId)
            ).apply(instance, SeatViewLink::new)
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SeatViewLink> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SeatViewLink decode(RegistryFriendlyByteBuf buffer) {
                    // Field order must mirror encode: three positions with the mount id after the
                    // first, three offsets, radius, direction ordinal, varlong revision, then
                    // three optional ids, each as a presence flag followed by a UUID.
                    return new SeatViewLink(
                            buffer.readBlockPos(),
                            buffer.readUtf(),
                            buffer.readBlockPos(),
                            buffer.readBlockPos(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readEnum(Direction.class),
                            buffer.readVarLong(),
                            readOptionalUuid(buffer),
                            readOptionalUuid(buffer),
                            readOptionalUuid(buffer)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, SeatViewLink value) {
                    buffer.writeBlockPos(value.seatTargetPos());
                    buffer.writeUtf(value.mountId());
                    buffer.writeBlockPos(value.providerTargetPos());
                    buffer.writeBlockPos(value.originBasePos());
                    buffer.writeDouble(value.originOffsetX());
                    buffer.writeDouble(value.originOffsetY());
                    buffer.writeDouble(value.originOffsetZ());
                    buffer.writeDouble(value.cameraRadius());
                    // writeEnum sends the ordinal, so both sides rely on the same Direction order.
                    buffer.writeEnum(value.fallbackDirection());
                    buffer.writeVarLong(value.revision());
                    writeOptionalUuid(buffer, value.seatBodyId());
                    writeOptionalUuid(buffer, value.providerBodyId());
                    writeOptionalUuid(buffer, value.originBodyId());
                }
            };

    public static final StreamCodec<RegistryFriendlyByteBuf, List<SeatViewLink>> LIST_STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public List<SeatViewLink> decode(RegistryFriendlyByteBuf buffer) {
                    int size = buffer.readVarInt();
                    List<SeatViewLink> links = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        links.add(STREAM_CODEC.decode(buffer));
                    }
                    // The decoded list is immutable.
                    return List.copyOf(links);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, List<SeatViewLink> value) {
                    buffer.writeVarInt(value.size());
                    value.forEach(link -> STREAM_CODEC.encode(buffer, link));
                }
            };

    public SeatViewLink {
        // Null positions become BlockPos.ZERO, and a mutable position is copied so the record
        // cannot change under it.
        seatTargetPos = seatTargetPos == null ? BlockPos.ZERO : seatTargetPos.immutable();
        // The mount id is trimmed and is the only field that throws: blank or null gives
        // IllegalArgumentException, including during decoding.
        mountId = requireValue(mountId, "mountId");
        providerTargetPos = providerTargetPos == null ? BlockPos.ZERO : providerTargetPos.immutable();
        originBasePos = originBasePos == null ? BlockPos.ZERO : originBasePos.immutable();
        // NaN or infinite offsets become 0, so the origin model coordinates stay finite.
        originOffsetX = finiteOrZero(originOffsetX);
        originOffsetY = finiteOrZero(originOffsetY);
        originOffsetZ = finiteOrZero(originOffsetZ);
        // The radius must be finite and above zero; 0, -2 and NaN all become 4.
        cameraRadius = Double.isFinite(cameraRadius) && cameraRadius > 0D ? cameraRadius : 4D;
        fallbackDirection = fallbackDirection == null ? Direction.NORTH : fallbackDirection;
        // A negative revision is clamped to 0, so withRevision(-5) yields revision 0.
        revision = Math.max(0L, revision);
        // A null Optional becomes empty, and the all-zero UUID is treated the same as no id.
        seatBodyId = sanitizeBodyId(seatBodyId);
        providerBodyId = sanitizeBodyId(providerBodyId);
        originBodyId = sanitizeBodyId(originBodyId);
    }

    /**
     * Convenience form for links without known body ids; all three ids start empty.
     */
    public SeatViewLink(
            BlockPos seatTargetPos,
            String mountId,
            BlockPos providerTargetPos,
            BlockPos originBasePos,
            double originOffsetX,
            double originOffsetY,
            double originOffsetZ,
            double cameraRadius,
            Direction fallbackDirection,
            long revision
    ) {
        this(
                seatTargetPos,
                mountId,
                providerTargetPos,
                originBasePos,
                originOffsetX,
                originOffsetY,
                originOffsetZ,
                cameraRadius,
                fallbackDirection,
                revision,
                Optional.empty(),
                Optional.empty(),
                Optional.empty()
        );
    }

    /**
     * Copies every field except the revision, which goes through the same clamp.
     */
    public SeatViewLink withRevision(long revision) {
        return new SeatViewLink(
                seatTargetPos,
                mountId,
                providerTargetPos,
                originBasePos,
                originOffsetX,
                originOffsetY,
                originOffsetZ,
                cameraRadius,
                fallbackDirection,
                revision,
                seatBodyId,
                providerBodyId,
                originBodyId
        );
    }

    /**
     * Replaces all three body ids at once; passing null clears that id, and the constructor also
     * clears the all-zero UUID.
     */
    public SeatViewLink withEndpointBodyIds(UUID seatBodyId, UUID providerBodyId, UUID originBodyId) {
        return new SeatViewLink(
                seatTargetPos,
                mountId,
                providerTargetPos,
                originBasePos,
                originOffsetX,
                originOffsetY,
                originOffsetZ,
                cameraRadius,
                fallbackDirection,
                revision,
                Optional.ofNullable(seatBodyId),
                Optional.ofNullable(providerBodyId),
                Optional.ofNullable(originBodyId)
        );
    }

    /**
     * Returns the block center plus the X offset: base x 10 with offset 0.25 gives 10.75.
     */
    public double originModelX() {
        return originBasePos.getX() + 0.5D + originOffsetX;
    }

    /**
     * Same for Y: base y 64 with offset 0 gives 64.5.
     */
    public double originModelY() {
        return originBasePos.getY() + 0.5D + originOffsetY;
    }

    /**
     * Same for Z; negative bases work the same way, so base z -3 with offset 0 gives -2.5.
     */
    public double originModelZ() {
        return originBasePos.getZ() + 0.5D + originOffsetZ;
    }

    /**
     * Matches the trimmed name against every direction's serialized name, so " up " finds UP,
     * while null or no match gives NORTH.
     */
    private static Direction directionByName(String name) {
        if (name != null) {
            for (Direction direction : Direction.values()) {
                if (direction.getSerializedName().equals(name.trim())) {
                    return direction;
                }
            }
        }
        return Direction.NORTH;
    }

    private static String requireValue(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " cannot be blank");
        }
        return value.trim();
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0D;
    }

    private static Optional<UUID> sanitizeBodyId(Optional<UUID> bodyId) {
        return bodyId == null ? Optional.empty() : bodyId.filter(id -> !id.equals(new UUID(0L, 0L)));
    }

    /**
     * Reads a presence flag, then reads a UUID only when the flag is true, matching
     * writeOptionalUuid.
     */
    private static Optional<UUID> readOptionalUuid(RegistryFriendlyByteBuf buffer) {
        return buffer.readBoolean() ? Optional.of(buffer.readUUID()) : Optional.empty();
    }

    private static void writeOptionalUuid(RegistryFriendlyByteBuf buffer, Optional<UUID> value) {
        // The id is sanitized again before writing, so the flag is false for an empty or all-zero
        // id.
        Optional<UUID> safe = sanitizeBodyId(value);
        buffer.writeBoolean(safe.isPresent());
        safe.ifPresent(buffer::writeUUID);
    }
}
