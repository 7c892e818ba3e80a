/*
 * Keeps the client's copy of the server's cluster view for the current level and answers lookups
 * from it. A full view arrives split into chunks, which are gathered in an Assembly until every
 * index is present. A delta is applied only on top of the exact epoch and revision it names. Any
 * gap, conflict or invalid result sends a rate-limited resync request, and each installed snapshot
 * is passed to the registered listeners. clientTick must run every tick so that leaving a level
 * drops the old view.
 */
package com.brabefen.taov.core.physics.cluster;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.physics.cluster.network.ClientboundClusterViewDeltaPayload;
import com.brabefen.taov.core.physics.cluster.network.ClientboundClusterViewFullChunkPayload;
import com.brabefen.taov.core.physics.cluster.network.ClusterViewNetworkEntry;
import com.brabefen.taov.core.physics.cluster.network.ServerboundClusterViewResyncPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public final class ClientClusterViewService {
    /**
     * Minimum gap between resync requests; a failure within one second of the last request sends
     * nothing.
     */
    private static final long RESYNC_COOLDOWN_MILLIS = 1000L;

    /**
     * Null until the first full view is built, and again after a level change or clear().
     */
    private static ClusterViewSnapshot snapshot;
    /**
     * Partial full view being gathered; null when no transfer is open.
     */
    private static Assembly assembly;
    private static long lastResyncMillis;
    /**
     * Level the stored state belongs to; clientTick compares it against the current level to spot
     * a change.
     */
    private static ResourceLocation observedDimension;

    /**
     * Copy-on-write, so a listener can add or remove listeners while being notified without
     * disturbing the running loop.
     */
    private static final CopyOnWriteArrayList<Consumer<ClusterViewSnapshot>> LISTENERS = new CopyOnWriteArrayList<>();

    private ClientClusterViewService() {
    }

    public static @NotNull Optional<ClusterViewSnapshot> snapshot() {
        return Optional.ofNullable(snapshot);
    }

    /**
     * Empty when the held view is for another level, so callers never read one level's clusters as
     * another's.
     */
    public static @NotNull Optional<ClusterViewSnapshot> snapshot(@NotNull ResourceLocation dimension) {
        return snapshot != null && snapshot.dimension().equals(dimension) ? Optional.of(snapshot) : Optional.empty();
    }

    public static @NotNull Optional<ClusterView> cluster(@NotNull UUID id) {
        return snapshot == null ? Optional.empty() : snapshot.cluster(id);
    }

    public static void addListener(@NotNull Consumer<ClusterViewSnapshot> listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(@NotNull Consumer<ClusterViewSnapshot> listener) {
        LISTENERS.remove(listener);
    }

    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        ResourceLocation current = minecraft.level == null ? null : minecraft.level.dimension().location();
        // Also true on the first tick in a level and when the level goes away and current becomes
        // null.
        if (!Objects.equals(current, observedDimension)) {
            snapshot = null;
            assembly = null;
            observedDimension = current;
        }
    }

    public static @NotNull Optional<ClusterView> clusterOf(@NotNull BodyId bodyId) {
        return snapshot == null ? Optional.empty() : snapshot.clusterOf(bodyId);
    }

    public static void accept(@NotNull ClientboundClusterViewFullChunkPayload payload) {
        // Chunks for a level the player is not in are dropped without asking for a resync.
        if (!isCurrentDimension(payload.dimension())) {
            return;
        }

        // A chunk from a different transfer (another level, epoch, revision or chunk count)
        // discards the partial assembly and starts a new one.
        if (assembly == null || !assembly.matches(payload)) {
            assembly = new Assembly(payload.dimension(), payload.epoch(), payload.revision(), payload.chunkCount());
        }

        // False means a chunk index arrived again with different entries; the partial assembly is
        // kept and a fresh full view is requested.
        if (!assembly.add(payload.chunkIndex(), payload.entries())) {
            requestResync();
            return;
        }
        // Example: with chunkCount 3, the sequence of chunks 0, 2, 0 again with the same entries,
        // then 1 completes the view on the fourth packet, because the repeat is not counted.
        if (assembly.complete()) {
            ClusterViewSnapshot nextSnapshot = build(assembly.dimension, assembly.epoch, assembly.revision, assembly.flatten());
            assembly = null;
            // build returns null when a cluster id repeats or a body lies in two clusters.
            if (nextSnapshot == null) {
                requestResync();
                return;
            }
            install(nextSnapshot);
        }
    }

    public static void accept(@NotNull ClientboundClusterViewDeltaPayload payload) {
        if (!isCurrentDimension(payload.dimension())) {
            return;
        }
        // A delta applies only to the view it was made from: the same epoch, and a base revision
        // equal to the held revision. With revision 7 held, a delta with base 7 and revision 8
        // applies, while a delta with base 6 triggers a resync and leaves the held view unchanged.
        if (snapshot == null || !snapshot.epoch().equals(payload.epoch()) || snapshot.revision() != payload.baseRevision()) {
            requestResync();
            return;
        }

        // The held view is turned back into network entries keyed by cluster id, so the delta can
        // be merged and rebuilt the same way a full view is.
        HashMap<UUID, ClusterViewNetworkEntry> entries = new HashMap<>();
        snapshot.clusters().forEach(cluster -> entries.put(
                cluster.id(),
                new ClusterViewNetworkEntry(
                        cluster.id(),
                        cluster.bodies().stream().map(BodyId::id).collect(Collectors.toSet())
                )
        ));
        // Removals run before upserts, so an id present in both lists ends up with the upserted
        // entry.
        payload.removed().forEach(entries::remove);
        payload.upserts().forEach(entry -> entries.put(entry.clusterId(), entry));

        // Rebuilding through build checks the merged result for repeated bodies; on failure the
        // old snapshot stays installed.
        ClusterViewSnapshot nextSnapshot = build(
                payload.dimension(),
                payload.epoch(),
                payload.revision(),
                entries.values()
        );
        if (nextSnapshot == null) {
            requestResync();
            return;
        }
        install(nextSnapshot);
    }

    public static void clear() {
        snapshot = null;
        assembly = null;
        // Resetting the cooldown lets the next failure send a resync at once.
        lastResyncMillis = 0L;
        observedDimension = null;
    }

    private static void install(ClusterViewSnapshot next) {
        snapshot = next;
        // The view is for the level it arrived in, so the next tick keeps it.
        observedDimension = next.dimension();
        // Listeners run on the calling thread after the field is set, so they can already read the
        // new view through the static getters.
        LISTENERS.forEach(listener -> listener.accept(next));
    }

    private static ClusterViewSnapshot build(
            ResourceLocation dimension,
            UUID epoch,
            long revision,
            Iterable<ClusterViewNetworkEntry> entries
    ) {
        // Bodies arrive as bare ids; each is paired with this level's key to form a BodyId.
        ResourceKey<Level> dimensionKey = ResourceKey.create(Registries.DIMENSION, dimension);
        ArrayList<ClusterView> clusters = new ArrayList<>();
        HashMap<UUID, ClusterView> byId = new HashMap<>();
        HashMap<BodyId, ClusterView> byBody = new HashMap<>();
        for (ClusterViewNetworkEntry entry : entries) {
            if (byId.containsKey(entry.clusterId())) {
                return null;
            }
            ClusterView cluster = new ClusterView(
                    entry.clusterId(),
                    entry.bodyIds().stream().map(id -> new BodyId(dimensionKey, id)).collect(Collectors.toSet())
            );
            byId.put(cluster.id(), cluster);
            clusters.add(cluster);
            for (BodyId body : cluster.bodies()) {
                if (byBody.put(body, cluster) != null) {
                    return null;
                }
            }
        }
        // Sorting by the id string gives the same order however the entries arrived, including the
        // HashMap order of the delta path.
        clusters.sort(Comparator.comparing(cluster -> cluster.id().toString()));
        return new ClusterViewSnapshot(dimension, epoch, revision, clusters, byId, byBody);
    }

    private static boolean isCurrentDimension(ResourceLocation dimension) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null && minecraft.level.dimension().location().equals(dimension);
    }

    /**
     * Example: a failure at 5000 ms sends a request, failures at 5400 ms and 5999 ms send nothing,
     * and one at 6000 ms sends again.
     */
    private static void requestResync() {
        long now = System.currentTimeMillis();
        if (now - lastResyncMillis < RESYNC_COOLDOWN_MILLIS) {
            return;
        }
        lastResyncMillis = now;
        PacketDistributor.sendToServer(new ServerboundClusterViewResyncPayload());
    }

    private static final class Assembly {
        private final ResourceLocation dimension;
        private final UUID epoch;
        private final long revision;
        /**
         * One slot per chunk index, null until that chunk arrives.
         */
        private final List<List<ClusterViewNetworkEntry>> chunks;
        /**
         * Count of filled slots; equals chunks.size() once the view is whole.
         */
        private int received;

        private Assembly(ResourceLocation dimension, UUID epoch, long revision, int count) {
            this.dimension = dimension;
            this.epoch = epoch;
            this.revision = revision;
            this.chunks = new ArrayList<>(Collections.nCopies(count, null));
        }

        private boolean matches(ClientboundClusterViewFullChunkPayload payload) {
            return dimension.equals(payload.dimension())
                    && epoch.equals(payload.epoch())
                    && revision == payload.revision()
                    && chunks.size() == payload.chunkCount();
        }

        private boolean add(int index, List<ClusterViewNetworkEntry> entries) {
            // Only the first copy of a chunk is counted; a repeat passes only if it carries equal
            // entries.
            List<ClusterViewNetworkEntry> previous = chunks.get(index);
            if (previous != null) {
                return previous.equals(entries);
            }
            chunks.set(index, List.copyOf(entries));
            received++;
            return true;
        }

        private boolean complete() {
            return received == chunks.size();
        }

        private List<ClusterViewNetworkEntry> flatten() {
            // Entries come out in chunk index order, whatever order the chunks arrived in.
            return chunks.stream()
                    .flatMap(Collection::stream)
                    .toList();
        }
    }
}
