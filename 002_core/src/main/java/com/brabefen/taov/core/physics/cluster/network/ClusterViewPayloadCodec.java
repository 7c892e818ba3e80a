/*
 * Shared wire format for cluster lists: a count, then for each cluster its id, a member count and
 * the member ids. Counts are checked against fixed limits both before writing and after reading.
 */
package com.brabefen.taov.core.physics.cluster.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

final class ClusterViewPayloadCodec {
    /**
     * Must equal the service's own 128 limit; otherwise the service would build payloads this
     * codec rejects.
     */
    static final int MAX_CLUSTERS_PER_PACKET = 128;
    static final int MAX_MEMBERS_PER_CLUSTER = 4096;

    private ClusterViewPayloadCodec() {
    }

    static void writeEntries(RegistryFriendlyByteBuf buffer, List<ClusterViewNetworkEntry> entries) {
        checkedCount(entries.size(), MAX_CLUSTERS_PER_PACKET, "cluster");
        buffer.writeVarInt(entries.size());
        for (ClusterViewNetworkEntry entry : entries) {
            buffer.writeUUID(entry.clusterId());
            // Checked per entry before its count is written; a cluster with over 4096 members
            // throws.
            checkedCount(entry.bodyIds().size(), MAX_MEMBERS_PER_CLUSTER, "cluster member");
            buffer.writeVarInt(entry.bodyIds().size());
            entry.bodyIds().forEach(buffer::writeUUID);
        }
    }

    static List<ClusterViewNetworkEntry> readEntries(RegistryFriendlyByteBuf buffer) {
        int count = checkedCount(buffer.readVarInt(), MAX_CLUSTERS_PER_PACKET, "cluster");
        ArrayList<ClusterViewNetworkEntry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            UUID clusterId = buffer.readUUID();
            int bodyCount = checkedCount(buffer.readVarInt(), MAX_MEMBERS_PER_CLUSTER, "cluster member");
            // Insertion-ordered, and repeated member ids collapse to one.
            LinkedHashSet<UUID> bodies = new LinkedHashSet<>();
            for (int bodyIndex = 0; bodyIndex < bodyCount; bodyIndex++) bodies.add(buffer.readUUID());
            entries.add(new ClusterViewNetworkEntry(clusterId, bodies));
        }
        return List.copyOf(entries);
    }

    /**
     * Accepts values from 0 to maximum inclusive; a negative count, such as one from a corrupt
     * varint, also throws.
     */
    static int checkedCount(int count, int maximum, String name) {
        if (count < 0 || count > maximum) throw new IllegalArgumentException("invalid " + name + " count " + count);
        return count;
    }
}
