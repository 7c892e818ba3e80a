/*
 * Places arcade actor bodies from cached Sable blueprints at a deploy pose, force-loads each
 * resulting sub-level, and removes those sub-levels again when asked to clean them. spawn resolves
 * the level, blueprint and sub-level container, places the blueprint, then retains every live body
 * it produced; clean releases the ticket, destroys the blocks and removes each loaded body, moving
 * its record into the retired map. applyTopology propagates records to split children and reacts
 * to load, unload and delete events, while tick prunes old retired records. Both maps are keyed by
 * body UUID, shared by all these paths and not synchronized.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawnRequest;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawnResult;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawner;
import com.brabefen.taov.arcade.runtime.match.port.BodyCleaner;
import com.brabefen.taov.arcade.runtime.match.port.BodyCleanupRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintDiagnosticReport;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintDiagnosticSeverity;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprintPlacer;
import dev.rew1nd.sableschematicapi.survival.BlueprintPlacementPlan;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Sable-backed actor body component that owns force-load tickets for arcade platforms.
 *
 * <p>Cleanup releases the body's force-load ticket before removing a sub-level. Split children inherit the
 * source body's record, while unloaded stored bodies are reported as cleanup failures rather than treated
 * as deleted.</p>
 */
public final class SableManagedActorBodyService implements ActorSpawner, BodyCleaner {
    /**
     * Retired records survive until more than this many ticks have passed, so managedRecord can
     * still resolve a split source shortly after removal; a body retired at tick 1000 is kept at
     * tick 1100 and dropped at tick 1101.
     */
    private static final long RETIRED_BODY_TTL_TICKS = 100L;

    private final MinecraftServer server;
    private final ArcadeBlueprintSource blueprints;
    private final SableServerBodyTopologyIndex bodyTopology;
    /**
     * Active bodies mapped to the level they live in; filled by tryRetain and by split
     * inheritance, in insertion order.
     */
    private final Map<UUID, ManagedBodyRecord> managedBodies = new LinkedHashMap<>();
    /**
     * Bodies that were removed or deleted, kept with the game time of retirement until tick prunes
     * them.
     */
    private final Map<UUID, RetiredManagedBodyRecord> retiredBodies = new LinkedHashMap<>();

    public SableManagedActorBodyService(
            MinecraftServer server,
            ArcadeBlueprintSource blueprints,
            SableServerBodyTopologyIndex bodyTopology
    ) {
        this.server = Objects.requireNonNull(server, "server");
        this.blueprints = Objects.requireNonNull(blueprints, "blueprints");
        this.bodyTopology = Objects.requireNonNull(bodyTopology, "bodyTopology");
    }

    @Override
    public ActorSpawnResult spawn(ActorSpawnRequest request) {
        Objects.requireNonNull(request, "request");
        // Without a deploy pose nothing is placed and the failure lists no bodies.
        WorldPose deployPose = request.deployPose().orElse(null);
        if (deployPose == null) {
            return ActorSpawnResult.failure(List.of(), "actor spawn requires a deploy pose");
        }
        ServerLevel level = level(deployPose.levelId());
        if (level == null) {
            return ActorSpawnResult.failure(List.of(), "unknown level " + deployPose.levelId());
        }
        // tryParse yields null for a malformed id instead of throwing, which becomes a plain
        // failure result.
        ResourceLocation blueprintKey = ResourceLocation.tryParse(request.blueprintId().value());
        if (blueprintKey == null) {
            return ActorSpawnResult.failure(List.of(), "invalid blueprint id " + request.blueprintId().value());
        }
        CachedArcadeBlueprint cached = blueprints.blueprint(blueprintKey).orElse(null);
        if (cached == null) {
            return ActorSpawnResult.failure(List.of(), "unknown arcade blueprint " + blueprintKey);
        }
        // Errors already recorded against the cached blueprint stop the spawn before any blocks
        // are placed.
        if (hasErrors(cached.diagnostics())) {
            return ActorSpawnResult.failure(List.of(), cached.diagnostics().summaryText());
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return ActorSpawnResult.failure(List.of(), "missing Sable sub-level container");
        }

        // Snapshot of live bodies taken before placement, so the exception path can tell which
        // bodies this call created.
        Set<UUID> bodiesBefore = liveBodyIds(container);
        try {
            SableBlueprintPlacer.Result placement = SableBlueprintPlacer.place(
                    level,
                    cached.blueprint(),
                    BlueprintPlacementPlan.forPose(cached.blueprint(), toSablePose(deployPose, request.deployOrientation()))
            );
            // The report combines the cached diagnostics with those produced by this placement.
            BlueprintDiagnosticReport diagnostics = cached.diagnostics().merge(placement.diagnostics());
            List<UUID> bodyIds = placedBodyIds(cached.blueprint(), placement.subLevelUuidMap(), container);
            if (bodyIds.isEmpty()) {
                return ActorSpawnResult.failure(List.of(), "blueprint did not create any live bodies");
            }
            // Bodies are force-loaded and recorded before the error check, so even a failed result
            // hands back ids that are retained and can be passed to clean.
            retainBodies(deployPose.levelId(), container, bodyIds);
            if (hasErrors(diagnostics)) {
                return ActorSpawnResult.failure(bodyIds, diagnostics.summaryText());
            }
            // The first id in blueprint order becomes the primary body; the same list fills both
            // id lists, and the message stays empty when there are no diagnostics.
            return new ActorSpawnResult(
                    true,
                    Optional.of(bodyIds.getFirst()),
                    bodyIds,
                    bodyIds,
                    diagnostics.isEmpty() ? "" : diagnostics.summaryText()
            );
        } catch (RuntimeException exception) {
            // Produced bodies are the live ids now minus those before placement, sorted by UUID;
            // for example before {A, B} and after {A, B, C, D} gives [C, D]. Any body created
            // during the call is counted, whatever its source.
            List<UUID> producedBodyIds = new ArrayList<>(liveBodyIds(container));
            producedBodyIds.removeAll(bodiesBefore);
            producedBodyIds.sort(UUID::compareTo);
            retainBodies(deployPose.levelId(), container, producedBodyIds);
            // Falls back to the exception's simple class name when it has no message, matching
            // detail().
            String detail = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            TaovArcade.LOGGER.error("Failed to place arcade blueprint {}", blueprintKey, exception);
            return ActorSpawnResult.failure(producedBodyIds, detail);
        }
    }

    @Override
    public PortResult clean(BodyCleanupRequest request) {
        Objects.requireNonNull(request, "request");
        ServerLevel level = level(request.levelId());
        if (level == null) {
            return PortResult.failure("unknown level " + request.levelId());
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return PortResult.failure("missing Sable sub-level container");
        }
        List<String> failures = new ArrayList<>();
        int removed = 0;
        // Each id is handled on its own, and failures are collected so one bad body does not stop
        // the rest.
        for (UUID bodyId : request.bodyIds()) {
            SubLevel subLevel = container.getSubLevel(bodyId);
            if (subLevel instanceof ServerSubLevel serverSubLevel && !serverSubLevel.isRemoved()) {
                // Tracks whether the ticket was already released, so a later failure can restore
                // the ticket and record through tryRetain.
                boolean released = false;
                try {
                    released = ArcadeSableForceLoadTickets.releaseActorBody(container, serverSubLevel);
                    serverSubLevel.getPlot().destroyAllBlocks();
                    container.removeSubLevel(serverSubLevel, SubLevelRemovalReason.REMOVED);
                    // The record is retired and the topology index told the body is absent, both
                    // at the current server tick.
                    retire(bodyId, server.getTickCount());
                    bodyTopology.markAbsent(bodyId, server.getTickCount());
                    removed++;
                } catch (RuntimeException exception) {
                    if (released) {
                        tryRetain(request.levelId(), container, bodyId);
                    }
                    failures.add(bodyId + ": " + detail(exception));
                }
                continue;
            }
            // A body that is not loaded but is still held in storage is reported as a failure and
            // its record stays active.
            if (container.getHoldingChunkMap().getHoldingSubLevel(bodyId) != null) {
                failures.add(bodyId + ": body is unloaded; stored-body deletion is not supported yet");
                continue;
            }
            // Neither loaded nor stored: the body is treated as gone and its record retired, but
            // it is not counted in removed.
            retire(bodyId, server.getTickCount());
        }
        // Any single failure makes the whole result a failure, though removals already done are
        // not undone.
        if (!failures.isEmpty()) {
            return PortResult.failure("body cleanup was partial: " + String.join("; ", failures));
        }
        return PortResult.success("cleared " + removed + " loaded body(s)");
    }

    /** Applies resolved ledger changes after Sable split/lifecycle events have been observed. */
    public void applyTopology(SableServerBodyTopologyIndex.TopologyBatch batch) {
        Objects.requireNonNull(batch, "batch");
        // Splits run before lifecycles, so children have records by the time their own lifecycle
        // entries are handled; an exception ends the rest of the batch and is only logged.
        try {
            for (SableServerBodyTopologyIndex.ResolvedSplit split : batch.splits()) {
                retainSplitBodies(split);
            }
            for (SableServerBodyTopologyIndex.ResolvedLifecycle lifecycle : batch.lifecycles()) {
                handleBodyLifecycle(lifecycle.body());
            }
        } catch (RuntimeException exception) {
            TaovArcade.LOGGER.error("Failed to update managed Sable actor body topology", exception);
        }
    }

    /** Drops retired body records once they are older than the retention TTL. */
    public void tick(long gameTick) {
        // Negative game ticks are clamped to zero before comparing against the retirement time.
        retiredBodies.values().removeIf(retired -> Math.max(0L, gameTick) - retired.retiredGameTime() > RETIRED_BODY_TTL_TICKS);
    }

    private void retainSplitBodies(SableServerBodyTopologyIndex.ResolvedSplit split) {
        if (split.children().isEmpty()) {
            return;
        }
        // managedRecord also searches retired records, so a split of a body already removed still
        // passes its record on to the children.
        ManagedBodyRecord source = managedRecord(split.source().bodyId());
        if (source == null) {
            return;
        }

        ServerLevel level = level(source.levelId());
        if (level == null) {
            TaovArcade.LOGGER.warn("Cannot retain split actor bodies from {} in unknown level {}", split.source().bodyId(), source.levelId());
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            TaovArcade.LOGGER.warn("Cannot retain split actor bodies from {} because Sable container is missing in {}", split.source().bodyId(), source.levelId());
            return;
        }

        for (SableServerBodyTopologyIndex.KnownBody child : split.children()) {
            // putIfAbsent keeps any record a child already has; a loaded child then gets a fresh
            // record of the same level from tryRetain, so the shared source record matters only
            // for children that are not loaded.
            managedBodies.putIfAbsent(child.bodyId(), source);
            // A child that reappears is taken out of the retired map, so managedRecord finds its
            // active record first.
            retiredBodies.remove(child.bodyId());
            tryRetain(source.levelId(), container, child.bodyId());
        }
    }

    private void handleBodyLifecycle(SableServerBodyTopologyIndex.KnownBody body) {
        // Lifecycle changes are ignored for bodies this service does not manage.
        ManagedBodyRecord record = managedBodies.get(body.bodyId());
        if (record == null) {
            return;
        }
        if (body.lifecycle() == BodyLifecycle.DELETED) {
            // Retirement uses the last seen game time, so the retention window counts from when
            // the body was last observed.
            retire(body.bodyId(), body.lastSeenGameTime());
            return;
        }
        if (body.lifecycle() == BodyLifecycle.UNLOADED) {
            // The ticket and record are kept for an unloaded body; only a warning is logged.
            TaovArcade.LOGGER.warn("Managed arcade actor body {} unloaded in {}; force-load ticket may be stale", body.bodyId(), record.levelId());
            return;
        }
        if (body.lifecycle() == BodyLifecycle.LOADED) {
            ServerLevel level = level(record.levelId());
            if (level == null) {
                return;
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                // A reloaded body is retained again, which refreshes its record and topology
                // tracking.
                tryRetain(record.levelId(), container, body.bodyId());
            }
        }
    }

    private void retainBodies(String levelId, ServerSubLevelContainer container, List<UUID> bodyIds) {
        for (UUID bodyId : bodyIds) {
            tryRetain(levelId, container, bodyId);
        }
    }

    private void tryRetain(String levelId, ServerSubLevelContainer container, UUID bodyId) {
        // Only a loaded, not removed sub-level gets a ticket, a fresh record replacing any earlier
        // one, and topology tracking at the current tick; otherwise nothing is recorded.
        SubLevel subLevel = container.getSubLevel(bodyId);
        if (subLevel instanceof ServerSubLevel serverSubLevel && !serverSubLevel.isRemoved()) {
            ArcadeSableForceLoadTickets.retainActorBody(container, serverSubLevel);
            managedBodies.put(bodyId, new ManagedBodyRecord(levelId));
            bodyTopology.trackCreated(serverSubLevel, server.getTickCount());
            return;
        }
        TaovArcade.LOGGER.warn("Cannot force-load arcade actor body {} in {}; body is not loaded", bodyId, levelId);
    }

    private ManagedBodyRecord managedRecord(UUID bodyId) {
        // Active records take precedence over retired ones for the same id.
        ManagedBodyRecord active = managedBodies.get(bodyId);
        if (active != null) {
            return active;
        }
        RetiredManagedBodyRecord retired = retiredBodies.get(bodyId);
        return retired == null ? null : retired.record();
    }

    private void retire(UUID bodyId, long gameTick) {
        // Ids with no active record are left alone, so retiring twice keeps the first retirement
        // time.
        ManagedBodyRecord removed = managedBodies.remove(bodyId);
        if (removed != null) {
            retiredBodies.put(bodyId, new RetiredManagedBodyRecord(removed, Math.max(0L, gameTick)));
        }
    }

    private ServerLevel level(String levelId) {
        // The level id is read as a dimension key; malformed ids and dimensions the server does
        // not have both give null.
        ResourceLocation id = ResourceLocation.tryParse(levelId);
        if (id == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    private static Pose3d toSablePose(WorldPose pose, Quaterniond orientation) {
        // The orientation is copied into a new quaternion, the third vector is zero and the fourth
        // is (1, 1, 1).
        return new Pose3d(
                new Vector3d(pose.x(), pose.y(), pose.z()),
                new Quaterniond(orientation),
                new Vector3d(),
                new Vector3d(1.0, 1.0, 1.0)
        );
    }

    private static List<UUID> placedBodyIds(
            SableBlueprint blueprint,
            Map<UUID, UUID> placedIds,
            ServerSubLevelContainer container
    ) {
        // Ids are listed first in blueprint sub-level order, then any other live placed ids in
        // UUID order, deduplicated; for example s1 to P9 and s2 to P3 plus an extra mapped id P5
        // gives [P9, P3, P5], with non-live ids dropped.
        Set<UUID> liveIds = liveBodyIds(container);
        LinkedHashSet<UUID> ordered = new LinkedHashSet<>();
        for (SableBlueprint.SubLevelData subLevel : blueprint.subLevels()) {
            UUID placedId = placedIds.get(subLevel.sourceUuid());
            if (placedId != null && liveIds.contains(placedId)) {
                ordered.add(placedId);
            }
        }
        placedIds.values().stream()
                .filter(liveIds::contains)
                .sorted(Comparator.naturalOrder())
                .forEach(ordered::add);
        return List.copyOf(ordered);
    }

    private static Set<UUID> liveBodyIds(ServerSubLevelContainer container) {
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        // Sub-levels already flagged as removed are excluded.
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isRemoved()) {
                ids.add(subLevel.getUniqueId());
            }
        }
        return ids;
    }

    private static boolean hasErrors(BlueprintDiagnosticReport diagnostics) {
        // Only ERROR severity blocks a spawn; warnings still let it succeed and only show in the
        // message.
        return diagnostics.diagnostics().stream().anyMatch(diagnostic -> diagnostic.severity() == BlueprintDiagnosticSeverity.ERROR);
    }

    private static String detail(RuntimeException exception) {
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }

    /**
     * Level id of a managed body, as given to tryRetain or inherited from a split source; null is
     * rejected.
     */
    private record ManagedBodyRecord(String levelId) {
        private ManagedBodyRecord {
            levelId = Objects.requireNonNull(levelId, "levelId");
        }
    }

    /**
     * Pairs a former active record with its retirement time, clamped so it is never negative.
     */
    private record RetiredManagedBodyRecord(ManagedBodyRecord record, long retiredGameTime) {
        private RetiredManagedBodyRecord {
            Objects.requireNonNull(record, "record");
            retiredGameTime = Math.max(0L, retiredGameTime);
        }
    }
}
