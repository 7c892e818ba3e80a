/*
 * Clientbound payload sending a batch of up to 256 smoke clouds. Each cloud is an Entry with id,
 * kind, level, position, radius, color, opacity and tick timing. Both the payload and Entry
 * constructors clean their input, so encoded and decoded payloads obey the same limits. The codec
 * writes a count, then every entry field in a fixed order that read repeats exactly.
 */
package com.brabefen.taov.core.foundation.network;

import com.brabefen.taov.core.TaovCore;
import com.brabefen.taov.core.foundation.runtime.effect.SmokeCloudKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundSmokeCloudAddPayload(List<Entry> clouds) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClientboundSmokeCloudAddPayload> TYPE =
            new CustomPacketPayload.Type<>(TaovCore.id("smoke_cloud/add"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSmokeCloudAddPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer)
            );

    private static final int MAX_CLOUDS = 256;
    private static final int MAX_LEVEL_ID_LENGTH = 256;

    /**
     * Drops null entries and keeps the first 256 in order, then freezes them with List.copyOf; a
     * null list gives an empty one.
     */
    public ClientboundSmokeCloudAddPayload {
        ArrayList<Entry> copied = new ArrayList<>();
        if (clouds != null) {
            for (Entry cloud : clouds) {
                if (cloud != null && copied.size() < MAX_CLOUDS) {
                    copied.add(cloud);
                }
            }
        }
        clouds = List.copyOf(copied);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(clouds.size());
        for (Entry cloud : clouds) {
            buffer.writeUUID(cloud.id());
            // Kind is sent as its enum ordinal and restored with SmokeCloudKind.byOrdinal, so both
            // sides need the same constant order.
            buffer.writeVarInt(cloud.kind().ordinal());
            buffer.writeUtf(cloud.levelId(), MAX_LEVEL_ID_LENGTH);
            buffer.writeDouble(cloud.x());
            buffer.writeDouble(cloud.y());
            buffer.writeDouble(cloud.z());
            buffer.writeFloat(cloud.radius());
            buffer.writeInt(cloud.color());
            buffer.writeFloat(cloud.opacity());
            buffer.writeVarInt(cloud.durationTicks());
            buffer.writeVarInt(cloud.ageTicks());
            buffer.writeVarInt(cloud.remainingTicks());
        }
    }

    private static ClientboundSmokeCloudAddPayload read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // A count below zero or above 256 stops decoding with IllegalArgumentException before any
        // list is allocated.
        if (count < 0 || count > MAX_CLOUDS) {
            throw new IllegalArgumentException("invalid smoke cloud add count " + count);
        }
        ArrayList<Entry> clouds = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, matching the field order in write.
            clouds.add(new Entry(
                    buffer.readUUID(),
                    SmokeCloudKind.byOrdinal(buffer.readVarInt()),
                    buffer.readUtf(MAX_LEVEL_ID_LENGTH),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readFloat(),
                    buffer.readInt(),
                    buffer.readFloat(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt()
            ));
        }
        return new ClientboundSmokeCloudAddPayload(clouds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(
            UUID id,
            SmokeCloudKind kind,
            String levelId,
            double x,
            double y,
            double z,
            float radius,
            int color,
            float opacity,
            int durationTicks,
            int ageTicks,
            int remainingTicks
    ) {
        /**
         * The id must be non-null. A null kind becomes SMOKE, and a null levelId becomes an empty
         * string; any other levelId is trimmed. Radius is raised to at least 0.25. Opacity is
         * clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0. durationTicks and
         * remainingTicks are raised to at least 1, and ageTicks to at least 0.
         */
        public Entry {
            Objects.requireNonNull(id, "id");
            kind = kind == null ? SmokeCloudKind.SMOKE : kind;
            levelId = levelId == null ? "" : levelId.trim();
            radius = Math.max(0.25F, radius);
            opacity = Math.max(0.0F, Math.min(1.0F, opacity));
            durationTicks = Math.max(1, durationTicks);
            ageTicks = Math.max(0, ageTicks);
            remainingTicks = Math.max(1, remainingTicks);
        }
    }
}
