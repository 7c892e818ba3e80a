/*
 * Carries one slice of a level's full cluster snapshot, tagged with epoch and revision, plus its
 * position among the slices. The constructor validates the position whether the payload is built
 * by the server or read from the buffer, so malformed chunk numbers throw
 * `IllegalArgumentException`.
 */
package com.brabefen.taov.core.physics.cluster.network;

import com.brabefen.taov.core.TaovCore;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundClusterViewFullChunkPayload(ResourceLocation dimension, UUID epoch, long revision,
                                                     int chunkIndex, int chunkCount,
                                                     List<ClusterViewNetworkEntry> entries) implements CustomPacketPayload {
    public static final Type<ClientboundClusterViewFullChunkPayload> TYPE =
            new Type<>(TaovCore.id("cluster_view/full_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundClusterViewFullChunkPayload> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundClusterViewFullChunkPayload::write, ClientboundClusterViewFullChunkPayload::read);

    public ClientboundClusterViewFullChunkPayload {
        entries = List.copyOf(entries);
        // With 3 chunks, indexes 0 to 2 are valid. At most 256 chunks of 128 clusters each allows
        // up to 32768 clusters per snapshot.
        if (chunkCount <= 0 || chunkCount > 256 || chunkIndex < 0 || chunkIndex >= chunkCount) {
            throw new IllegalArgumentException("invalid cluster full chunk " + chunkIndex + "/" + chunkCount);
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(dimension);
        buffer.writeUUID(epoch);
        buffer.writeVarLong(revision);
        buffer.writeVarInt(chunkIndex);
        buffer.writeVarInt(chunkCount);
        ClusterViewPayloadCodec.writeEntries(buffer, entries);
    }

    /**
     * Arguments are read in the order write emits them: dimension, epoch, revision, index, count,
     * entries.
     */
    private static ClientboundClusterViewFullChunkPayload read(RegistryFriendlyByteBuf buffer) {
        return new ClientboundClusterViewFullChunkPayload(
                buffer.readResourceLocation(),
                buffer.readUUID(),
                buffer.readVarLong(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                ClusterViewPayloadCodec.readEntries(buffer)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
