/*
 * Carries the server's answer to a seat rangefinder query back to the client: the level id, body
 * UUID and mount id that identify the seat, whether anything was hit, and the distance. The hit
 * and miss factories build instances. The compact constructor normalizes every field. STREAM_CODEC
 * pairs write with read, and the two must handle the fields in the same order.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundSeatRangefinderResultPayload(
        String levelId,
        UUID bodyId,
        String mountId,
        boolean hit,
        double distanceMeters
) implements CustomPacketPayload {

    public static final Type<ClientboundSeatRangefinderResultPayload> TYPE =
            new Type<>(TaovArcade.id("seat_rangefinder/result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSeatRangefinderResultPayload> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundSeatRangefinderResultPayload::write, ClientboundSeatRangefinderResultPayload::read);

    /**
     * Cap passed to both writeUtf and readUtf for levelId and mountId, so a longer string fails to
     * encode or decode rather than being cut.
     */
    private static final int MAX_STRING_LENGTH = 256;

    /**
     * Runs for the factories and for read alike, so decoded packets get the same cleanup: null
     * strings become empty, strings are trimmed, and a null bodyId becomes new UUID(0, 0).
     */
    public ClientboundSeatRangefinderResultPayload {
        levelId = levelId == null ? "" : levelId.trim();
        bodyId = bodyId == null ? new UUID(0L, 0L) : bodyId;
        mountId = mountId == null ? "" : mountId.trim();
        // Distance survives only on a finite, non-negative hit. For example, hit=true with -3.0 or
        // NaN gives 0.0, and hit=false with 12.5 also gives 0.0, so a miss always reads as zero.
        distanceMeters = hit && Double.isFinite(distanceMeters) && distanceMeters >= 0.0D
                ? distanceMeters
                : 0.0D;
    }

    public static ClientboundSeatRangefinderResultPayload hit(
            String levelId,
            UUID bodyId,
            String mountId,
            double distanceMeters
    ) {
        return new ClientboundSeatRangefinderResultPayload(
                levelId,
                bodyId,
                mountId,
                true,
                distanceMeters
        );
    }

    public static ClientboundSeatRangefinderResultPayload miss(String levelId, UUID bodyId, String mountId) {
        return new ClientboundSeatRangefinderResultPayload(levelId, bodyId, mountId, false, 0.0D);
    }

    /**
     * Field order here is the wire format, and read must consume the same sequence.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(levelId, MAX_STRING_LENGTH);
        buffer.writeUUID(bodyId);
        buffer.writeUtf(mountId, MAX_STRING_LENGTH);
        buffer.writeBoolean(hit);
        buffer.writeDouble(distanceMeters);
    }

    private static ClientboundSeatRangefinderResultPayload read(RegistryFriendlyByteBuf buffer) {
        return new ClientboundSeatRangefinderResultPayload(
                buffer.readUtf(MAX_STRING_LENGTH),
                buffer.readUUID(),
                buffer.readUtf(MAX_STRING_LENGTH),
                buffer.readBoolean(),
                buffer.readDouble()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
