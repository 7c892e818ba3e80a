/*
 * Carries one revision step of a level's cluster list to the client: the removed cluster ids and
 * the clusters that were added. Read mirrors the field order of write. It routes both removed and
 * upserts through the constructor, so both lists become immutable. A removed count over 128 is
 * rejected on both sides, and the upsert count is checked by the shared codec.
 */
package com.brabefen.taov.core.physics.cluster.network;

import com.brabefen.taov.core.TaovCore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundClusterViewDeltaPayload(ResourceLocation dimension, UUID epoch, long baseRevision, long revision,
                                                 List<UUID> removed, List<ClusterViewNetworkEntry> upserts) implements CustomPacketPayload {
    /**
     * Registered under the cluster_view/delta id.
     */
    public static final Type<ClientboundClusterViewDeltaPayload> TYPE =
            new Type<>(TaovCore.id("cluster_view/delta"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundClusterViewDeltaPayload> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundClusterViewDeltaPayload::write, ClientboundClusterViewDeltaPayload::read);

    /**
     * Only the removed list is checked here; an oversized upsert list fails later, in
     * writeEntries.
     */
    public ClientboundClusterViewDeltaPayload {
        removed = List.copyOf(removed);
        upserts = List.copyOf(upserts);
        if (removed.size() > ClusterViewPayloadCodec.MAX_CLUSTERS_PER_PACKET) {
            throw new IllegalArgumentException("too many removed clusters");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(dimension);
        buffer.writeUUID(epoch);
        // Revisions are written as variable-length longs, so small values take few bytes.
        buffer.writeVarLong(baseRevision);
        buffer.writeVarLong(revision);
        buffer.writeVarInt(removed.size());
        removed.forEach(buffer::writeUUID);
        ClusterViewPayloadCodec.writeEntries(buffer, upserts);
    }

    private static ClientboundClusterViewDeltaPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.readResourceLocation();
        UUID epoch = buffer.readUUID();
        long baseRevision = buffer.readVarLong();
        long revision = buffer.readVarLong();
        // The count is checked before allocation, so a bad count throws instead of sizing a huge
        // list.
        int removedCount = ClusterViewPayloadCodec.checkedCount(
                buffer.readVarInt(), ClusterViewPayloadCodec.MAX_CLUSTERS_PER_PACKET, "removed cluster"
        );
        ArrayList<UUID> removed = new ArrayList<>(removedCount);
        for (int index = 0; index < removedCount; index++) removed.add(buffer.readUUID());
        return new ClientboundClusterViewDeltaPayload(
                dimension,
                epoch,
                baseRevision,
                revision,
                removed,
                ClusterViewPayloadCodec.readEntries(buffer)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
