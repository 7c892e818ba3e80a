/*
 * Clientbound smoke cloud removal payload carrying a clearAll flag and a set of cloud UUIDs. The
 * constructor filters the set, and the codec writes the flag, a count and each UUID.
 */
package com.brabefen.taov.core.foundation.network;

import com.brabefen.taov.core.TaovCore;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundSmokeCloudRemovePayload(boolean clearAll, Set<UUID> cloudIds) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClientboundSmokeCloudRemovePayload> TYPE =
            new CustomPacketPayload.Type<>(TaovCore.id("smoke_cloud/remove"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSmokeCloudRemovePayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer)
            );

    private static final int MAX_CLOUD_IDS = 512;

    /**
     * Keeps up to 512 distinct non-null IDs in iteration order, then freezes them with Set.copyOf;
     * a null set gives an empty one. clearAll is carried as is and does not empty or restrict the
     * ID set.
     */
    public ClientboundSmokeCloudRemovePayload {
        LinkedHashSet<UUID> copied = new LinkedHashSet<>();
        if (cloudIds != null) {
            for (UUID cloudId : cloudIds) {
                if (cloudId != null && copied.size() < MAX_CLOUD_IDS) {
                    copied.add(cloudId);
                }
            }
        }
        cloudIds = Set.copyOf(copied);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(clearAll);
        buffer.writeVarInt(cloudIds.size());
        for (UUID cloudId : cloudIds) {
            buffer.writeUUID(cloudId);
        }
    }

    private static ClientboundSmokeCloudRemovePayload read(RegistryFriendlyByteBuf buffer) {
        boolean clearAll = buffer.readBoolean();
        int count = buffer.readVarInt();
        // Counts outside 0..512 stop decoding with IllegalArgumentException. Duplicate UUIDs in
        // the stream collapse in the set, so the result can hold fewer than count entries.
        if (count < 0 || count > MAX_CLOUD_IDS) {
            throw new IllegalArgumentException("invalid smoke cloud remove count " + count);
        }
        LinkedHashSet<UUID> cloudIds = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            cloudIds.add(buffer.readUUID());
        }
        return new ClientboundSmokeCloudRemovePayload(clearAll, cloudIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
