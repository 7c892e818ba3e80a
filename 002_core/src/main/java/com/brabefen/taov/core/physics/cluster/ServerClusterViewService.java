/*
 * Keeps a per-level list of connected physics-body clusters and syncs it to every player in that
 * level, each cluster keeping a stable id. Body lifecycle and constraint topology events mark a
 * level dirty. Each call to tick rebuilds the dirty levels, and also any level whose last rebuild
 * was at least five ticks earlier. A rebuild groups the live bodies into clusters, reuses the id
 * of any cluster whose membership is identical, and advances the level's revision. It then sends
 * the change from the previous revision, either as one delta or as a full snapshot split into
 * chunks. Per-level state sits in a weak map keyed by level, is created on first use and is
 * dropped by stop.
 */
package com.brabefen.taov.core.physics.cluster;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.core.TaovCore;
import com.brabefen.taov.core.physics.cluster.network.ClientboundClusterViewDeltaPayload;
import com.brabefen.taov.core.physics.cluster.network.ClientboundClusterViewFullChunkPayload;
import com.brabefen.taov.core.physics.cluster.network.ClusterViewNetworkEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public final class ServerClusterViewService {
    /**
     * Even with no event, a level is rebuilt once this many ticks have passed since its last
     * rebuild; rebuilt at tick 100, a clean level is next rebuilt at tick 105.
     */
    private static final int AUDIT_INTERVAL_TICKS = 5;
    /**
     * Matches the codec's limit of 128, which the payloads enforce; a larger value here would make
     * them throw when built or written.
     */
    private static final int MAX_CLUSTERS_PER_PACKET = 128;
    /**
     * Weak keys let an unloaded level's state be collected. Lookups and removals synchronize on
     * this map.
     */
    private static final WeakHashMap<ServerLevel, State> STATES = new WeakHashMap<>();
    /**
     * Makes register a no-op after the first call, so the listeners are never added twice.
     */
    private static boolean registered;

    private ServerClusterViewService() {
    }

    /**
     * Both listeners only flag the event's level as dirty; the actual rebuild is deferred to the
     * next tick.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        SynaxisPhysics.bodyLifecycleEvents().register(
                TaovCore.id("cluster_view_body_lifecycle"),
                context -> markDirty(context.level())
        );
        SynaxisPhysics.constraintTopologyEvents().register(
                TaovCore.id("cluster_view_topology"),
                context -> markDirty(context.level())
        );
    }

    public static void tick(@NotNull MinecraftServer server, long tick) {
        for (ServerLevel level : server.getAllLevels()) {
            State state = state(level);
            // A new State starts dirty, so the first tick after creation always rebuilds, whatever
            // the tick value.
            if (!state.dirty && tick - state.lastAuditTick < AUDIT_INTERVAL_TICKS) continue;
            rebuild(level, state);
            state.lastAuditTick = tick;
        }
    }

    /**
     * Sends the player the stored snapshot of their current level as chunks, creating an empty
     * state if the level has none yet.
     */
    public static void sendFull(@NotNull ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        State state = state(level);
        // A dirty state is left to the next tick, which rebuilds it and publishes the delta to all
        // of the level's players, this one included, whose base is the snapshot sent here.
        sendFull(player, state);
    }

    public static void refreshAll(@NotNull ServerLevel level) {
        markDirty(level);
    }

    /**
     * The whole level is marked dirty, as in refreshAll, and every cluster is recomputed on the
     * next tick.
     */
    public static void refreshAffected(@NotNull ServerLevel level, Iterable<BodyId> bodies) {
        markDirty(level);
    }

    /**
     * Afterwards a call to state creates a fresh State with a new epoch and revision 0, which
     * clients can tell apart by the epoch.
     */
    public static void stop(@NotNull MinecraftServer server) {
        synchronized (STATES) {
            server.getAllLevels().forEach(STATES::remove);
        }
    }

    private static void markDirty(@NotNull ServerLevel level) {
        state(level).dirty = true;
    }

    /**
     * computeIfAbsent runs under the lock, so concurrent first calls for one level share a single
     * State.
     */
    private static @NotNull State state(@NotNull ServerLevel level) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(level, ignored -> new State());
        }
    }

    /**
     * Recomputes the clusters, keeps ids for unchanged memberships and bumps the revision only on
     * change. It sends each player a delta or a full snapshot.
     */
    private static void rebuild(@NotNull ServerLevel level, @NotNull State state) {
        List<Set<BodyId>> memberships = memberships(level);
        // Clusters whose membership is unchanged keep their previous id.
        Map<Set<BodyId>, ClusterView> oldByMembership = new HashMap<>();
        // Keys are compared as sets, so member order doesn't matter. If {A,B} grows to {A,B,C},
        // there is no match: the cluster gets a new id and the old id is removed.
        state.clusters.values().forEach(cluster -> oldByMembership.put(cluster.bodies(), cluster));
        HashMap<UUID, ClusterView> next = new HashMap<>();
        for (Set<BodyId> membership : memberships) {
            ClusterView old = oldByMembership.get(membership);
            ClusterView cluster = old != null ? old : new ClusterView(UUID.randomUUID(), membership);
            next.put(cluster.id(), cluster);
        }
        // Cleared before the equality check, so a rebuild that finds nothing changed still resets
        // the flag.
        state.dirty = false;
        if (state.clusters.equals(next)) return;
        // Captured before the increment, so a delta reads as moving from baseRevision to the new
        // revision, for example from 4 to 5.
        long baseRevision = state.revision;
        HashSet<UUID> removed = new HashSet<>(state.clusters.keySet());
        removed.removeAll(next.keySet());
        ArrayList<ClusterView> upserts = new ArrayList<>();
        next.forEach((id, cluster) -> {
            // Includes every new id, because get returns null for it.
            if (!cluster.equals(state.clusters.get(id))) upserts.add(cluster);
        });
        // Stored as an immutable copy, so the snapshot read by sendFull cannot change under it.
        state.clusters = Map.copyOf(next);
        state.revision++;
        // The revision advances even with no players. A player who joins later
        // gets the current revision through sendFull.
        if (level.players().isEmpty()) return;
        // Either list over 128 switches every player to a full snapshot at the new revision; with
        // 200 removed clusters, no delta is sent.
        if (removed.size() <= MAX_CLUSTERS_PER_PACKET
                && upserts.size() <= MAX_CLUSTERS_PER_PACKET) {
            ClientboundClusterViewDeltaPayload payload = new ClientboundClusterViewDeltaPayload(
                    level.dimension().location(),
                    state.epoch,
                    baseRevision,
                    state.revision,
                    removed.stream().sorted().toList(),
                    entries(upserts)
            );
            level.players().forEach(player -> PacketDistributor.sendToPlayer(player, payload));
        } else {
            level.players().forEach(player -> sendFull(player, state));
        }
    }

    private static void sendFull(@NotNull ServerPlayer player, @NotNull State state) {
        List<ClusterViewNetworkEntry> entries = entries(state.clusters.values());
        // Rounds up and never goes below one. Zero clusters still sends one empty chunk carrying
        // the revision. With 300 clusters, 3 chunks are sent, covering 0–128, 128–256 and 256–300.
        int chunkCount = Math.max(1, (entries.size() + MAX_CLUSTERS_PER_PACKET - 1)
                / MAX_CLUSTERS_PER_PACKET);
        for (int index = 0; index < chunkCount; index++) {
            int from = index * MAX_CLUSTERS_PER_PACKET;
            int to = Math.min(entries.size(), from + MAX_CLUSTERS_PER_PACKET);
            // An empty range happens only when there are no entries.
            List<ClusterViewNetworkEntry> chunk = from < to ? entries.subList(from, to) : List.of();
            PacketDistributor.sendToPlayer(player, new ClientboundClusterViewFullChunkPayload(
                    player.serverLevel().dimension().location(),
                    state.epoch,
                    state.revision,
                    index,
                    chunkCount,
                    chunk
            ));
        }
    }

    // Groups the level's live, non-ground bodies into connected clusters.
    private static @NotNull List<Set<BodyId>> memberships(@NotNull ServerLevel level) {
        var topology = SynaxisPhysics.constraintTopology();
        LinkedHashSet<BodyId> remaining = new LinkedHashSet<>();
        // Nulls, ground bodies and bodies of other dimensions are dropped. Sorting by id string
        // fixes the order, so each component starts from the smallest remaining id.
        SynaxisPhysics.liveBodies(level).stream()
                .filter(body -> body != null && !body.isGround() && body.dimension().equals(level.dimension()))
                .sorted(Comparator.comparing(body -> body.id().toString()))
                .forEach(remaining::add);
        ArrayList<Set<BodyId>> result = new ArrayList<>();
        while (!remaining.isEmpty()) {
            BodyId root = remaining.iterator().next();
            LinkedHashSet<BodyId> component = new LinkedHashSet<>();
            BodyClusterGraphs.connectedCluster(root, topology).stream()
                    .filter(body -> !body.isGround() && body.dimension().equals(level.dimension()))
                    .sorted(Comparator.comparing(body -> body.id().toString()))
                    .forEach(component::add);
            // When the graph yields no eligible body, the root becomes a one-body cluster, so it
            // still leaves remaining.
            if (component.isEmpty()) component.add(root);
            remaining.removeAll(component);
            // Stored as an unordered immutable set, so later rebuilds match memberships by content
            // alone.
            result.add(Set.copyOf(component));
        }
        return List.copyOf(result);
    }

    private static @NotNull List<ClusterViewNetworkEntry> entries(Iterable<ClusterView> clusters) {
        ArrayList<ClusterViewNetworkEntry> entries = new ArrayList<>();
        for (ClusterView cluster : clusters) {
            Set<UUID> bodies = cluster.bodies().stream().map(BodyId::id).collect(Collectors.toSet());
            entries.add(new ClusterViewNetworkEntry(cluster.id(), bodies));
        }
        // Sorting by cluster id string gives the same packet order for the same snapshot.
        entries.sort(Comparator.comparing(entry -> entry.clusterId().toString()));
        return List.copyOf(entries);
    }

    private static final class State {
        /**
         * A new random epoch each time a State is created. Revisions count from 0 within one
         * epoch.
         */
        private final UUID epoch = UUID.randomUUID();
        private long revision;
        private long lastAuditTick = Long.MIN_VALUE;
        private boolean dirty = true;
        private Map<UUID, ClusterView> clusters = Map.of();
    }
}
