/*
 * Keeps a server-side index of known physics bodies (Sable sub-levels) and reconciles queued split
 * and lifecycle facts against it. Callers record bodies with trackCreated or markAbsent and push
 * facts through enqueue. Once per tick they call drain, which resolves pending splits whose source
 * body is indexed, then pending lifecycle updates, then expires stale pending facts and old
 * deleted entries. A fact that names a body not yet indexed waits in the pending maps for up to
 * PENDING_FACT_TTL_TICKS. The body map and the pending maps are plain mutable maps shared by every
 * method, with no locking.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import com.brabefen.taov.arcade.runtime.fact.BodyLifecycleFact;
import com.brabefen.taov.arcade.runtime.fact.BodySplitFact;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class SableServerBodyTopologyIndex {
    /**
     * A pending fact is dropped once the tick is more than this many ticks past the tick it was
     * first queued. For example, a fact queued at tick 10 is still kept at tick 110 and is removed
     * by the drain at tick 111.
     */
    private static final long PENDING_FACT_TTL_TICKS = 100L;
    /**
     * A DELETED entry stays in the index until the tick is more than this past its
     * lastSeenGameTime. While it is there, later non-DELETED lifecycle facts for that body are
     * discarded instead of waiting in the queue.
     */
    private static final long TOMBSTONE_TTL_TICKS = 100L;

    /**
     * Resolves a dimension key to its level. A null result makes child lookup return empty and
     * makes a lifecycle update keep the body's old level.
     */
    private final Function<ResourceKey<Level>, ServerLevel> levelLookup;
    /**
     * Every resolution writes here with put, so a re-tracked or resolved body replaces any earlier
     * entry for the same id, including a DELETED tombstone.
     */
    private final LinkedHashMap<UUID, KnownBody> bodies = new LinkedHashMap<>();
    /**
     * Children are merged per source across facts. Each entry is kept in step with the first-seen
     * tick in the next map, and removePendingSplit clears both together.
     */
    private final LinkedHashMap<UUID, LinkedHashSet<UUID>> pendingSplitChildrenBySource = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, Long> pendingSplitFirstSeenTickBySource = new LinkedHashMap<>();
    /**
     * Holds only the latest fact per body. A queued DELETED is never replaced before it is
     * drained.
     */
    private final LinkedHashMap<UUID, PendingLifecycle> pendingLifecycleByBody = new LinkedHashMap<>();

    public SableServerBodyTopologyIndex(MinecraftServer server) {
        this.levelLookup = Objects.requireNonNull(server, "server")::getLevel;
    }

    /**
     * Package-private, so the level lookup can be supplied directly without a running server.
     */
    SableServerBodyTopologyIndex(Function<ResourceKey<Level>, ServerLevel> levelLookup) {
        this.levelLookup = Objects.requireNonNull(levelLookup, "levelLookup");
    }

    /**
     * Indexes the sub-level as a LOADED, OBSERVED body at its current logical pose.
     */
    public void trackCreated(ServerSubLevel subLevel, long gameTick) {
        Objects.requireNonNull(subLevel, "subLevel");
        this.bodies.put(subLevel.getUniqueId(), knownFromSubLevel(subLevel, gameTick, BodyOrigin.OBSERVED));
    }

    void track(KnownBody body) {
        this.bodies.put(Objects.requireNonNull(body, "body").bodyId(), body);
    }

    /**
     * Facts of any other type are ignored. Nothing takes effect until drain.
     */
    public void enqueue(MatchFact fact, long gameTick) {
        if (fact instanceof BodySplitFact split) {
            enqueueSplit(split, gameTick);
        } else if (fact instanceof BodyLifecycleFact lifecycle) {
            enqueueLifecycle(lifecycle, gameTick);
        }
    }

    /**
     * Splits resolve first, so their children are indexed before any lifecycle facts for those
     * children are checked in the same call. Expiry runs last, so a fact on its final tick still
     * gets one chance to resolve.
     */
    public TopologyBatch drain(long gameTick) {
        List<ResolvedSplit> splits = drainSplits(gameTick);
        List<ResolvedLifecycle> lifecycles = drainLifecycles(gameTick);
        expirePending(gameTick);
        expireTombstones(gameTick);
        return new TopologyBatch(splits, lifecycles);
    }

    public Optional<KnownBody> findKnown(UUID bodyId) {
        return Optional.ofNullable(this.bodies.get(Objects.requireNonNull(bodyId, "bodyId")));
    }

    /**
     * Unknown ids also report false. A tombstone answers true only until expireTombstones removes
     * it.
     */
    public boolean isDeleted(UUID bodyId) {
        return findKnown(bodyId)
                .map(body -> body.lifecycle() == BodyLifecycle.DELETED)
                .orElse(false);
    }

    /**
     * Turns a live entry into a tombstone that keeps its pose, and starts the tombstone TTL at
     * gameTick. Unknown ids and existing tombstones are left alone, so the first deletion tick is
     * kept.
     */
    public void markAbsent(UUID bodyId, long gameTick) {
        KnownBody body = this.bodies.get(Objects.requireNonNull(bodyId, "bodyId"));
        if (body == null || body.lifecycle() == BodyLifecycle.DELETED) {
            return;
        }
        this.bodies.put(bodyId, body.withLifecycle(BodyLifecycle.DELETED, body.lastKnownPose(), gameTick));
    }

    private void enqueueSplit(BodySplitFact split, long gameTick) {
        // A fact with no children leaves nothing pending.
        if (split.newBodyIds().isEmpty()) {
            return;
        }
        // Children from repeated facts for the same source merge into one set, so duplicate ids
        // collapse.
        LinkedHashSet<UUID> children = this.pendingSplitChildrenBySource.computeIfAbsent(
                split.sourceBodyId(),
                ignored -> new LinkedHashSet<>());
        for (UUID child : split.newBodyIds()) {
            // A source listed among its own children is skipped, so it is never re-resolved as its
            // own child.
            if (!split.sourceBodyId().equals(child)) {
                children.add(child);
            }
        }
        // The set can only be empty here if it was just created, so an entry for a split that
        // names only its source is removed again.
        if (children.isEmpty()) {
            removePendingSplit(split.sourceBodyId());
            return;
        }
        // putIfAbsent keeps the first sighting, so repeated facts do not extend the TTL. Negative
        // ticks are clamped to zero.
        this.pendingSplitFirstSeenTickBySource.putIfAbsent(split.sourceBodyId(), Math.max(0L, gameTick));
    }

    private void enqueueLifecycle(BodyLifecycleFact lifecycle, long gameTick) {
        PendingLifecycle previous = this.pendingLifecycleByBody.get(lifecycle.bodyId());
        // A queued DELETED is sticky: later facts for that body are dropped until a drain consumes
        // it.
        if (previous != null && previous.lifecycle() == BodyLifecycle.DELETED) {
            return;
        }
        // A null pose means the body keeps its existing pose when the fact resolves.
        this.pendingLifecycleByBody.put(lifecycle.bodyId(), new PendingLifecycle(
                lifecycle.bodyId(),
                lifecycle.lifecycle(),
                lifecycle.lastKnownPose().orElse(null),
                Math.max(0L, gameTick)));
    }

    /**
     * Repeats passes until one resolves nothing, because resolving a split indexes children that
     * may be sources of other pending splits. For example, with B→C queued before A→B and only A
     * known: pass one skips B, resolves A and indexes B; pass two resolves B; pass three finds
     * nothing and stops. The loop ends because every pass that makes progress removes a pending
     * entry.
     */
    private List<ResolvedSplit> drainSplits(long gameTick) {
        ArrayList<ResolvedSplit> resolved = new ArrayList<>();
        boolean progressed;
        do {
            progressed = false;
            // Iterates over a copy of the keys because removePendingSplit changes the map inside
            // the loop.
            for (UUID sourceBodyId : List.copyOf(this.pendingSplitChildrenBySource.keySet())) {
                KnownBody source = this.bodies.get(sourceBodyId);
                // A source that is not indexed stays pending until it is indexed or expires.
                if (source == null) {
                    continue;
                }
                List<UUID> children = List.copyOf(this.pendingSplitChildrenBySource.get(sourceBodyId));
                removePendingSplit(sourceBodyId);
                ArrayList<KnownBody> childBodies = new ArrayList<>(children.size());
                for (UUID childBodyId : children) {
                    // Uses the live sub-level from the source's level when it can. Otherwise the
                    // child gets an INHERITED copy of the source's pose and chunk.
                    KnownBody child = loadedBody(source.level(), childBodyId, gameTick)
                            .orElseGet(() -> source.inheritedChild(childBodyId, gameTick));
                    this.bodies.put(childBodyId, child);
                    childBodies.add(child);
                }
                resolved.add(new ResolvedSplit(source, List.copyOf(childBodies)));
                progressed = true;
            }
        } while (progressed);
        return List.copyOf(resolved);
    }

    /**
     * Facts for bodies that are not indexed stay queued. A non-DELETED fact for a tombstoned body
     * is discarded, while a DELETED fact for it resolves and restamps the tombstone's tick.
     */
    private List<ResolvedLifecycle> drainLifecycles(long gameTick) {
        ArrayList<ResolvedLifecycle> resolved = new ArrayList<>();
        Iterator<Map.Entry<UUID, PendingLifecycle>> iterator = this.pendingLifecycleByBody.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingLifecycle pending = iterator.next().getValue();
            KnownBody existing = this.bodies.get(pending.bodyId());
            if (existing == null) {
                continue;
            }
            if (existing.lifecycle() == BodyLifecycle.DELETED && pending.lifecycle() != BodyLifecycle.DELETED) {
                iterator.remove();
                continue;
            }

            KnownBody updated = updateLifecycle(existing, pending, gameTick);
            this.bodies.put(pending.bodyId(), updated);
            resolved.add(new ResolvedLifecycle(updated));
            iterator.remove();
        }
        return List.copyOf(resolved);
    }

    /**
     * Takes the pending pose, or the existing one when the fact has none. The level is taken from
     * the pose's level id only when that id parses and its level is loaded; otherwise the old
     * level is kept while the new coordinates still apply. The chunk is recomputed and the origin
     * is preserved.
     */
    private KnownBody updateLifecycle(KnownBody existing, PendingLifecycle pending, long gameTick) {
        WorldPose pose = pending.lastKnownPose() == null ? existing.lastKnownPose() : pending.lastKnownPose();
        ResourceKey<Level> level = levelKey(pose.levelId());
        if (level == null || this.levelLookup.apply(level) == null) {
            level = existing.level();
        }
        return new KnownBody(
                existing.bodyId(),
                level,
                pending.lifecycle(),
                pose,
                chunk(pose),
                existing.origin(),
                Math.max(0L, gameTick));
    }

    /**
     * Returns empty if the level is not loaded, the level has no container, the id is unknown, the
     * sub-level is not a server sub-level, or it has been removed.
     */
    private Optional<KnownBody> loadedBody(ResourceKey<Level> levelKey, UUID bodyId, long gameTick) {
        ServerLevel level = this.levelLookup.apply(levelKey);
        if (level == null) {
            return Optional.empty();
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return Optional.empty();
        }
        SubLevel subLevel = container.getSubLevel(bodyId);
        if (subLevel instanceof ServerSubLevel serverSubLevel && !serverSubLevel.isRemoved()) {
            return Optional.of(knownFromSubLevel(serverSubLevel, gameTick, BodyOrigin.OBSERVED));
        }
        return Optional.empty();
    }

    /**
     * Expired split sources are collected first, because removing them while iterating the map
     * would break the iteration. The comparison is strict, so a fact exactly 100 ticks old
     * survives.
     */
    private void expirePending(long gameTick) {
        ArrayList<UUID> expiredSplits = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : this.pendingSplitFirstSeenTickBySource.entrySet()) {
            if (Math.max(0L, gameTick) - entry.getValue() > PENDING_FACT_TTL_TICKS) {
                expiredSplits.add(entry.getKey());
            }
        }
        expiredSplits.forEach(this::removePendingSplit);

        this.pendingLifecycleByBody.values().removeIf(pending ->
                Math.max(0L, gameTick) - pending.observedTick() > PENDING_FACT_TTL_TICKS);
    }

    /**
     * Only tombstones expire here; live bodies stay indexed until their state changes.
     */
    private void expireTombstones(long gameTick) {
        this.bodies.values().removeIf(body ->
                body.lifecycle() == BodyLifecycle.DELETED
                        && Math.max(0L, gameTick) - body.lastSeenGameTime() > TOMBSTONE_TTL_TICKS);
    }

    private void removePendingSplit(UUID sourceBodyId) {
        this.pendingSplitChildrenBySource.remove(sourceBodyId);
        this.pendingSplitFirstSeenTickBySource.remove(sourceBodyId);
    }

    /**
     * The pose's level id is the dimension's resource location string, which is the form levelKey
     * parses back.
     */
    private static KnownBody knownFromSubLevel(ServerSubLevel subLevel, long gameTick, BodyOrigin origin) {
        ResourceKey<Level> level = subLevel.getLevel().dimension();
        Pose3d pose = subLevel.logicalPose();
        WorldPose worldPose = new WorldPose(
                level.location().toString(),
                pose.position().x,
                pose.position().y,
                pose.position().z);
        return new KnownBody(
                subLevel.getUniqueId(),
                level,
                BodyLifecycle.LOADED,
                worldPose,
                chunk(worldPose),
                origin,
                Math.max(0L, gameTick));
    }

    /**
     * tryParse gives null for a malformed id, and the caller then falls back to the existing
     * level.
     */
    private @Nullable ResourceKey<Level> levelKey(String levelId) {
        ResourceLocation location = ResourceLocation.tryParse(levelId);
        return location == null ? null : ResourceKey.create(Registries.DIMENSION, location);
    }

    /**
     * BlockPos.containing floors each coordinate, so x = -0.5 falls in block -1 and therefore in
     * chunk -1.
     */
    private static ChunkPos chunk(WorldPose pose) {
        return new ChunkPos(BlockPos.containing(pose.x(), pose.y(), pose.z()));
    }

    /**
     * Immutable snapshot of a body. The constructor rejects null fields and clamps negative ticks
     * to zero.
     */
    public record KnownBody(
            UUID bodyId,
            ResourceKey<Level> level,
            BodyLifecycle lifecycle,
            WorldPose lastKnownPose,
            ChunkPos lastKnownChunk,
            BodyOrigin origin,
            long lastSeenGameTime) {
        public KnownBody {
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(lifecycle, "lifecycle");
            Objects.requireNonNull(lastKnownPose, "lastKnownPose");
            Objects.requireNonNull(lastKnownChunk, "lastKnownChunk");
            Objects.requireNonNull(origin, "origin");
            lastSeenGameTime = Math.max(0L, lastSeenGameTime);
        }

        /**
         * Child placed exactly where its source was last known, used when the child's sub-level
         * cannot be found loaded.
         */
        private KnownBody inheritedChild(UUID childBodyId, long gameTick) {
            return new KnownBody(
                    childBodyId,
                    this.level,
                    BodyLifecycle.LOADED,
                    this.lastKnownPose,
                    this.lastKnownChunk,
                    BodyOrigin.INHERITED,
                    Math.max(0L, gameTick));
        }

        /**
         * Keeps the id, level and origin, and recomputes the chunk from the new pose.
         */
        private KnownBody withLifecycle(BodyLifecycle lifecycle, WorldPose pose, long gameTick) {
            return new KnownBody(
                    this.bodyId,
                    this.level,
                    lifecycle,
                    pose,
                    chunk(pose),
                    this.origin,
                    Math.max(0L, gameTick));
        }
    }

    /**
     * OBSERVED entries were read from a live sub-level. INHERITED entries copy a split source's
     * pose because the child was not loadable.
     */
    public enum BodyOrigin {
        OBSERVED,
        INHERITED
    }

    /**
     * The children list is copied into an immutable list in the order the split facts named them,
     * and null becomes empty.
     */
    public record ResolvedSplit(KnownBody source, List<KnownBody> children) {
        public ResolvedSplit {
            Objects.requireNonNull(source, "source");
            children = children == null ? List.of() : List.copyOf(children);
        }
    }

    public record ResolvedLifecycle(KnownBody body) {
        public ResolvedLifecycle {
            Objects.requireNonNull(body, "body");
        }
    }

    /**
     * Result of one drain. Null lists become empty immutable lists.
     */
    public record TopologyBatch(List<ResolvedSplit> splits, List<ResolvedLifecycle> lifecycles) {
        public TopologyBatch {
            splits = splits == null ? List.of() : List.copyOf(splits);
            lifecycles = lifecycles == null ? List.of() : List.copyOf(lifecycles);
        }

        public static TopologyBatch empty() {
            return new TopologyBatch(Collections.emptyList(), Collections.emptyList());
        }
    }

    /**
     * The observed tick is the tick the fact was queued, already clamped to zero or more, and it
     * drives expiry.
     */
    private record PendingLifecycle(
            UUID bodyId,
            BodyLifecycle lifecycle,
            @Nullable WorldPose lastKnownPose,
            long observedTick) {
    }
}
