/*
 * Rebuilds missing blocks on physics bodies by copying them back from recorded cluster snapshots,
 * for one player at a time. useTick drives the continuous mode: each call casts the player's look
 * ray, finds bodies near the hit, indexes their active snapshots, evaluates nearby snapshot blocks
 * and places the closest eligible one, then waits a cooldown that grows with that block's value.
 * repairClusterOnce restores every eligible block of the whole connected cluster under the
 * crosshair in one call. acceptFact turns hits and firing into timed penalties over a body's
 * connected cluster, which block both modes, and tick() must run every game tick to drop expired
 * penalties and idle sessions. When a player's debug session is active, particle overlays and a
 * one-line summary of each probe are sent to that player.
 */
package com.brabefen.taov.arcade.infrastructure.repair;

import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.compat.sable.SableBodyResolver;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.content.repair.ContinuousRepairWelderItem;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;
import com.brabefen.taov.arcade.infrastructure.hud.ArcadeCrosshairWidgetState;
import com.brabefen.taov.arcade.infrastructure.network.ArcadePackets;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundArcadeCrosshairWidgetPayload;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArcadeBodyClusterSnapshot;
import com.brabefen.taov.arcade.infrastructure.snapshot.BodyClusterSnapshotLease;
import com.brabefen.taov.arcade.runtime.fact.BodyHitFact;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.fact.MunitionFiredFact;
import com.brabefen.taov.arcade.runtime.match.port.BodyConnectivityLookup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBic;

/**
 * Server-side runtime for continuous repair welding.
 *
 * <p>Raycasts only hit physics bodies. Candidate bodies around the hit point are cached for a few
 * ticks while the hit point stays close.</p>
 */
public final class ContinuousRepairWelderService {

    /**
     * Tick counts below are server ticks (20 per second); a miss, block or empty probe waits only
     * this long, so the player retries on the next tick.
     */
    private static final int MISS_RETRY_TICKS = 1;
    private static final int BASE_REPAIR_COOLDOWN_TICKS = 1;
    /**
     * Each unit of repaired block value adds this many ticks to the cooldown before being clamped
     * to MAX_REPAIR_COOLDOWN_TICKS.
     */
    private static final double VALUE_COOLDOWN_SCALE = 1.0D;
    private static final int MAX_REPAIR_COOLDOWN_TICKS = 40;
    /**
     * 160 ticks, that is 8 seconds, during which any body of a penalized cluster cannot be
     * repaired.
     */
    private static final int REPAIR_PENALTY_TICKS = 20 * 8;
    /**
     * 600 ticks, that is 30 seconds; this class only reports it in the widget and in
     * InstantRepairResult and does not enforce it itself.
     */
    private static final int INSTANT_REPAIR_COOLDOWN_TICKS = 20 * 30;
    /**
     * The crosshair widget lives this many ticks on the client, so the continuous mode must keep
     * resending it while the item is held.
     */
    private static final int REPAIR_WIDGET_TTL_TICKS = 8;
    private static final int REPAIR_WIDGET_PRIORITY = 20;
    private static final int STATUS_INTERVAL_TICKS = 20;
    /**
     * How many ticks a nearby-body lookup is reused; see CandidateCache.matches for the distance
     * and radius rule that must also hold.
     */
    private static final int CANDIDATE_CACHE_TTL_TICKS = 5;
    /**
     * Caps how many points or boxes one debug layer draws per probe, bounding particle traffic for
     * large snapshots.
     */
    private static final int DEBUG_POINT_LIMIT = 128;
    private static final int DEBUG_LINE_MAX_SAMPLES = 48;
    /**
     * Body-only raycasting, so terrain and ordinary world blocks are ignored and every reported
     * hit refers to a physics body.
     */
    private static final RaycastOptions BODY_RAYCAST_OPTIONS = RaycastOptions.builder()
            .targetMode(RaycastTargetMode.BODY_ONLY)
            .bodyResolver(SableBodyResolver.INSTANCE)
            .build();
    /**
     * One dust colour and size per debug layer; reject colours are chosen per RejectReason in
     * rejectParticle.
     */
    private static final DustParticleOptions DEBUG_RAY = dust(1.0F, 1.0F, 1.0F, 0.65F);
    private static final DustParticleOptions DEBUG_HIT = dust(1.0F, 0.90F, 0.10F, 1.15F);
    private static final DustParticleOptions DEBUG_RANGE = dust(1.0F, 0.65F, 0.0F, 0.80F);
    private static final DustParticleOptions DEBUG_BODY = dust(0.10F, 0.45F, 1.0F, 0.80F);
    private static final DustParticleOptions DEBUG_MODEL = dust(0.75F, 0.20F, 1.0F, 1.00F);
    private static final DustParticleOptions DEBUG_SNAPSHOT = dust(0.0F, 0.90F, 1.0F, 0.75F);
    private static final DustParticleOptions DEBUG_NEAR = dust(0.75F, 0.75F, 0.75F, 0.70F);
    private static final DustParticleOptions DEBUG_ELIGIBLE = dust(0.0F, 1.0F, 0.20F, 1.10F);
    private static final DustParticleOptions DEBUG_REJECT_SOLID = dust(1.0F, 0.45F, 0.0F, 0.95F);
    private static final DustParticleOptions DEBUG_REJECT_OWNER = dust(1.0F, 0.0F, 0.75F, 0.95F);
    private static final DustParticleOptions DEBUG_REJECT_NOT_LOADED = dust(1.0F, 0.0F, 0.0F, 0.95F);
    private static final DustParticleOptions DEBUG_REJECT_OTHER = dust(0.45F, 0.0F, 0.0F, 0.85F);

    private final net.minecraft.server.MinecraftServer server;
    private final BodyRepairValueResolver valueResolver;
    /**
     * Tracks which players have debug overlays enabled and which layers each one wants; close()
     * clears a player's entry.
     */
    private final RepairDebugSessions debugSessions = new RepairDebugSessions();
    /**
     * One continuous session per player UUID, created lazily by useTick and removed by release,
     * close or tick.
     */
    private final Map<UUID, ContinuousSession> sessions = new HashMap<>();
    /**
     * Active penalty per body; a penalty is written to every body of a cluster, so looking up any
     * one body is enough to see it.
     */
    private final Map<BodyId, RepairPenalty> repairPenalties = new HashMap<>();

    public ContinuousRepairWelderService(net.minecraft.server.MinecraftServer server) {
        this(server, BodyRepairValueResolver.DEFAULT);
    }

    public ContinuousRepairWelderService(net.minecraft.server.MinecraftServer server, BodyRepairValueResolver valueResolver) {
        this.server = Objects.requireNonNull(server, "server");
        this.valueResolver = Objects.requireNonNull(valueResolver, "valueResolver");
    }

    public void useTick(ServerPlayer player, ItemStack stack, double radius, double maxRange) {
        if (player == null || stack == null || stack.isEmpty()) {
            return;
        }
        // The session persists across calls so cooldown, status throttling, candidate cache and
        // snapshot indices carry from tick to tick.
        ContinuousSession session = this.sessions.computeIfAbsent(player.getUUID(), ignored -> new ContinuousSession());
        session.useTick(player, radius, maxRange, this, this.valueResolver, this.debugSessions);
    }

    /**
     * Repairs the entire connected cluster of the body under the crosshair in one pass, reporting
     * the outcome through the widget, an action-bar message and the returned result.
     */
    public InstantRepairResult repairClusterOnce(ServerPlayer player, double maxRange) {
        if (player == null) {
            return InstantRepairResult.failed();
        }
        ServerLevel level = player.serverLevel();
        // Ground hits are filtered out so the static world is never treated as a repair target.
        Optional<BodyId> target = scan(level, player, maxRange).hit()
                .flatMap(hit -> hit.bodyId().map(id -> new BodyId(level.dimension(), id)))
                .filter(body -> !body.isGround());
        if (target.isEmpty()) {
            sendWidget(player, ArcadeCrosshairWidgetState.UNKNOWN, 0, 0);
            player.displayClientMessage(TaovArcade.UI_TEXT.text("instant_repair_welder.message.no_target"), true);
            return InstantRepairResult.failed();
        }

        long tick = this.server.getTickCount();
        // Repair covers every body joined to the target through physics constraints, not only the
        // one that was hit.
        Set<BodyId> cluster = BodyConnectivityLookup.connectedCluster(target.get(), SynaxisPhysics.constraintTopology());
        if (cluster.isEmpty()) {
            sendWidget(player, ArcadeCrosshairWidgetState.UNKNOWN, 0, 0);
            player.displayClientMessage(TaovArcade.UI_TEXT.text("instant_repair_welder.message.empty_cluster"), true);
            return InstantRepairResult.failed();
        }
        // Any active penalty anywhere in the cluster blocks the whole instant repair; the widget
        // shows the penalty that ends last.
        Optional<RepairPenalty> penalty = firstActivePenalty(cluster, tick);
        if (penalty.isPresent()) {
            RepairPenalty activePenalty = penalty.get();
            sendWidget(player, ArcadeCrosshairWidgetState.BLOCKED, activePenalty.totalTicks(), activePenalty.remainingTicks(tick));
            player.displayClientMessage(
                    TaovArcade.UI_TEXT.text("instant_repair_welder.message.blocked", activePenalty.remainingSeconds(tick)),
                    true
            );
            return InstantRepairResult.failed();
        }

        InstantRepairAccumulator accumulator = new InstantRepairAccumulator();
        // Indices are local to this call, so the snapshot is read fresh each time; the key lets
        // repeated leases of the same snapshot for the same body share one index.
        Map<SnapshotIndexKey, BodySnapshotIndex> indices = new HashMap<>();
        for (BodyId bodyId : cluster) {
            for (BodyClusterSnapshotLease lease : ArcadeBodyRuntimeAttachmentService.activeBodyClusterSnapshots(level, bodyId)) {
                SnapshotIndexKey key = new SnapshotIndexKey(lease.markerPos(), lease.snapshot().capturedTick(), bodyId.id());
                BodySnapshotIndex index = indices.computeIfAbsent(
                        key,
                        ignored -> BodySnapshotIndex.create(lease.snapshot(), bodyId, level, this.valueResolver)
                );
                // Calling repairAll again for an already used index is harmless, because blocks
                // placed on the first pass are now solid and are rejected.
                repairAll(level, index, accumulator);
            }
        }
        // No block placed means nothing changed, so no cooldown is reported and the call counts as
        // a failure.
        if (accumulator.repairedBlocks() <= 0) {
            sendWidget(player, ArcadeCrosshairWidgetState.AVAILABLE, 0, 0);
            player.displayClientMessage(TaovArcade.UI_TEXT.text("instant_repair_welder.message.no_repairable_blocks"), true);
            return InstantRepairResult.failed();
        }
        sendWidget(player, ArcadeCrosshairWidgetState.COOLDOWN, INSTANT_REPAIR_COOLDOWN_TICKS, INSTANT_REPAIR_COOLDOWN_TICKS);
        player.displayClientMessage(
                TaovArcade.UI_TEXT.text(
                        "instant_repair_welder.message.repaired",
                        accumulator.repairedBlocks(),
                        cluster.size(),
                        String.format(Locale.ROOT, "%.1f", accumulator.totalValue())
                ),
                true
        );
        return InstantRepairResult.success(accumulator.repairedBlocks(), accumulator.totalValue(), INSTANT_REPAIR_COOLDOWN_TICKS);
    }

    /**
     * Only body hits and munition firing produce penalties; a hit penalizes the target's cluster,
     * firing penalizes the shooter's own cluster using the level named in the firing pose.
     */
    public void acceptFact(MatchFact fact, int gameTick) {
        if (fact instanceof BodyHitFact hit) {
            penalize(hit.targetBodyId(), Optional.empty(), gameTick);
            return;
        }
        if (fact instanceof MunitionFiredFact fired) {
            penalize(fired.fireBodyId(), Optional.of(fired.firePose().levelId()), gameTick);
        }
    }

    /**
     * A session still in its repair cooldown is kept, so letting go and using again does not skip
     * the cooldown; tick() drops it once the cooldown has passed.
     */
    public void release(UUID playerId) {
        if (playerId != null) {
            this.sessions.computeIfPresent(playerId, (id, session) ->
                    session.coolingDown(this.server.getTickCount()) ? session : null);
        }
    }

    /**
     * Also clears the player's debug session, unlike release, so this is the call for a player
     * leaving entirely.
     */
    public void close(UUID playerId) {
        release(playerId);
        if (playerId != null) {
            this.debugSessions.clear(playerId);
        }
    }

    public RepairDebugSessions debugSessions() {
        return this.debugSessions;
    }

    /**
     * Drops expired penalties. It also drops sessions whose repair cooldown has passed and whose
     * player is offline, not using an item, or using something other than a continuous welder.
     */
    public void tick(int gameTick) {
        // Penalty expiry uses the same game tick clock as acceptFact, so the two must come from
        // the same counter.
        this.repairPenalties.entrySet().removeIf(entry -> entry.getValue().expired(gameTick));
        this.sessions.entrySet().removeIf(entry -> {
            if (entry.getValue().coolingDown(gameTick)) {
                return false;
            }
            ServerPlayer player = this.server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !player.isUsingItem()) {
                return true;
            }
            // A session survives only while its player is online and still holding a continuous
            // welder in use.
            return !(player.getUseItem().getItem() instanceof ContinuousRepairWelderItem);
        });
    }

    /**
     * Marks every non-ground body in the root body's constraint cluster as unrepairable until tick
     * + REPAIR_PENALTY_TICKS.
     */
    private void penalize(UUID bodyUuid, Optional<String> levelId, long tick) {
        if (bodyUuid == null || BodyId.GROUND_UUID.equals(bodyUuid)) {
            return;
        }
        Optional<BodyId> root = resolveBody(bodyUuid, levelId);
        if (root.isEmpty()) {
            return;
        }
        Set<BodyId> cluster = BodyConnectivityLookup.connectedCluster(root.get(), SynaxisPhysics.constraintTopology());
        // An empty topology result still penalizes the root body alone, so an unconnected body is
        // not left free to repair.
        if (cluster.isEmpty()) {
            cluster = Set.of(root.get());
        }
        long until = tick + REPAIR_PENALTY_TICKS;
        for (BodyId bodyId : cluster) {
            if (bodyId != null && !bodyId.isGround()) {
                // On a repeat penalty, the later end tick wins; if the stored one ends later or at
                // the same tick, it is kept but restarted at this tick, so totalTicks shrinks to
                // the span from now. Example: stored (100, 300), new (200, 360) gives (200, 360).
                this.repairPenalties.merge(
                        bodyId,
                        new RepairPenalty(tick, until),
                        (left, right) -> left.untilTick() >= right.untilTick()
                                ? new RepairPenalty(tick, left.untilTick())
                                : right
                );
            }
        }
    }

    /**
     * Finds which loaded level holds the body: the hinted level is tried first, then every level
     * in server order, and the first level whose physics lookup knows the UUID wins.
     */
    private Optional<BodyId> resolveBody(UUID bodyUuid, Optional<String> levelId) {
        if (bodyUuid == null) {
            return Optional.empty();
        }
        Optional<ResourceKey<Level>> dimension = levelId.flatMap(ContinuousRepairWelderService::dimension);
        if (dimension.isPresent()) {
            ServerLevel level = this.server.getLevel(dimension.get());
            if (level != null) {
                BodyId bodyId = new BodyId(level.dimension(), bodyUuid);
                if (SynaxisPhysics.bodyLookup().view(bodyId).isPresent()) {
                    return Optional.of(bodyId);
                }
            }
        }
        for (ServerLevel level : this.server.getAllLevels()) {
            BodyId bodyId = new BodyId(level.dimension(), bodyUuid);
            if (SynaxisPhysics.bodyLookup().view(bodyId).isPresent()) {
                return Optional.of(bodyId);
            }
        }
        return Optional.empty();
    }

    private Optional<RepairPenalty> activePenalty(BodyId bodyId, long tick) {
        if (bodyId == null) {
            return Optional.empty();
        }
        RepairPenalty penalty = this.repairPenalties.get(bodyId);
        if (penalty == null || penalty.expired(tick)) {
            return Optional.empty();
        }
        return Optional.of(penalty);
    }

    /**
     * Despite the name, returns the active penalty with the latest untilTick among the given
     * bodies, or empty when none is active.
     */
    private Optional<RepairPenalty> firstActivePenalty(Iterable<BodyId> bodyIds, long tick) {
        if (bodyIds == null) {
            return Optional.empty();
        }
        RepairPenalty selected = null;
        for (BodyId bodyId : bodyIds) {
            RepairPenalty penalty = activePenalty(bodyId, tick).orElse(null);
            if (penalty != null && (selected == null || penalty.untilTick() > selected.untilTick())) {
                selected = penalty;
            }
        }
        return Optional.ofNullable(selected);
    }

    private void sendWidget(ServerPlayer player, ArcadeCrosshairWidgetState state, int totalTicks, int remainingTicks) {
        if (player == null) {
            return;
        }
        // Every widget is sent under the same id, so a newer state replaces the previous one on
        // the client.
        ArcadePackets.sendCrosshairWidget(player, new ClientboundArcadeCrosshairWidgetPayload(
                TaovArcade.id("repair_welder"),
                state,
                totalTicks,
                remainingTicks,
                REPAIR_WIDGET_TTL_TICKS,
                REPAIR_WIDGET_PRIORITY
        ));
    }

    /**
     * Places every eligible block of one index in x, then y, then z order of model position, so
     * the result does not depend on hash map iteration order.
     */
    private void repairAll(ServerLevel level, BodySnapshotIndex index, InstantRepairAccumulator accumulator) {
        if (level == null || index == null || accumulator == null) {
            return;
        }
        index.blocks().values().stream()
                .sorted(Comparator.comparing(SnapshotBlock::modelPos, ContinuousRepairWelderService::comparePos))
                .forEach(block -> {
                    // Distance is zero because instant repair has no aim point to sort by.
                    RepairCandidate candidate = new RepairCandidate(index.bodyId(), block, 0.0D);
                    // Penalty is passed as false because repairClusterOnce has already refused the
                    // call if any body in the cluster had one.
                    tryRepair(level, candidate, false).ifPresent(accumulator::accept);
                });
    }

    /**
     * Casts from the eye along the look direction for maxRange blocks and keeps the hit only when
     * it is a real hit with a body id; start and end are kept for the debug ray.
     */
    private static RayScan scan(ServerLevel level, ServerPlayer player, double maxRange) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(maxRange));
        Vector3d start = new Vector3d(eye.x(), eye.y(), eye.z());
        Vector3d finish = new Vector3d(end.x(), end.y(), end.z());
        ShaolibBlockHitResult result = ShaolibRaycasts.raycast(level, eye, end, BODY_RAYCAST_OPTIONS);
        Optional<ShaolibBlockHitResult> hit = result.shaolibType() == ShaolibHitResultType.HIT && result.bodyId().isPresent()
                ? Optional.of(result)
                : Optional.empty();
        return new RayScan(start, finish, hit);
    }

    /**
     * Builds everything the continuous mode and debug overlays need from one ray: per-body
     * diagnostics and an evaluation for every snapshot block near the hit, sorted nearest first.
     */
    private static RepairProbe probe(
            ServerLevel level,
            ServerPlayer player,
            double radius,
            double maxRange,
            ContinuousSession session,
            BodyRepairValueResolver valueResolver,
            ContinuousRepairWelderService service,
            long tick
    ) {
        RayScan ray = scan(level, player, maxRange);
        if (ray.hit().isEmpty()) {
            return RepairProbe.miss(ray, radius);
        }

        ShaolibBlockHitResult hit = ray.hit().orElseThrow();
        BodyId hitBodyId = new BodyId(level.dimension(), hit.bodyId().orElseThrow());
        Vector3d worldCenter = vector(hit.worldLocation());
        // Nearby bodies come from the session's short-lived cache, so a steady aim reuses the
        // lookup for up to CANDIDATE_CACHE_TTL_TICKS ticks.
        List<BodyId> candidates = session.candidates(level, worldCenter, radius);
        if (candidates.isEmpty()) {
            return new RepairProbe(ray, radius, Optional.of(worldCenter), List.of(), List.of());
        }

        List<BodyProbe> bodies = new ArrayList<>();
        List<CandidateEvaluation> evaluations = new ArrayList<>();
        for (BodyId bodyId : candidates) {
            // For the hit body, the hit's own local location is used directly; other bodies need
            // the world hit point converted into their model space, which can fail.
            Optional<Vector3d> maybeModelCenter = bodyId.equals(hitBodyId)
                    ? Optional.of(vector(hit.localLocation()))
                    : SynaxisPhysics.spatialQueries().worldToModel(level, bodyId, worldCenter, new Vector3d());
            // Converted back to world space only so the MODEL debug layer can show where the
            // model-space centre actually lands.
            Optional<Vector3d> projectedWorldCenter = maybeModelCenter
                    .flatMap(center -> SynaxisPhysics.spatialQueries().modelToWorld(level, bodyId, center, new Vector3d()));
            AABBd worldBounds = bodyWorldBounds(bodyId).orElse(null);
            int leaseCount = 0;
            int matchedSnapshotBlocks = 0;
            int nearCount = 0;
            List<AABBd> snapshotWorldBounds = new ArrayList<>();
            // A body whose model centre cannot be computed is still recorded for debugging, with
            // zero counts, but contributes no candidates.
            if (maybeModelCenter.isEmpty()) {
                bodies.add(new BodyProbe(
                        bodyId,
                        Optional.ofNullable(worldBounds),
                        Optional.empty(),
                        Optional.empty(),
                        leaseCount,
                        matchedSnapshotBlocks,
                        nearCount,
                        snapshotWorldBounds
                ));
                continue;
            }
            Vector3d modelCenter = maybeModelCenter.get();
            // The hit body's centre block comes from the raycast; for others it is the block
            // containing the converted point.
            BlockPos centerBlock = bodyId.equals(hitBodyId)
                    ? hit.localBlockPos()
                    : BlockPos.containing(modelCenter.x(), modelCenter.y(), modelCenter.z());
            for (BodyClusterSnapshotLease lease : ArcadeBodyRuntimeAttachmentService.activeBodyClusterSnapshots(level, bodyId)) {
                leaseCount++;
                // Indices are cached per session by snapshot marker, capture tick and body, so
                // repeated probes on the same snapshot skip rebuilding.
                BodySnapshotIndex index = session.index(lease, bodyId, level, valueResolver);
                matchedSnapshotBlocks += index.blockCount();
                index.worldBounds(level).ifPresent(snapshotWorldBounds::add);
                List<RepairCandidate> repairCandidates = new ArrayList<>();
                index.near(centerBlock, modelCenter, radius, repairCandidates);
                nearCount += repairCandidates.size();
                for (RepairCandidate candidate : repairCandidates) {
                    evaluations.add(evaluateCandidate(
                            level,
                            candidate,
                            service.activePenalty(candidate.bodyId(), tick).isPresent()
                    ));
                }
            }
            bodies.add(new BodyProbe(
                    bodyId,
                    Optional.ofNullable(worldBounds),
                    Optional.of(modelCenter),
                    projectedWorldCenter,
                    leaseCount,
                    matchedSnapshotBlocks,
                    nearCount,
                    snapshotWorldBounds
            ));
        }
        // Ties in distance fall back to model position, then to body UUID text, giving a stable
        // order for repair and debug output.
        evaluations.sort(Comparator
                .comparingDouble(CandidateEvaluation::distanceSquared)
                .thenComparing(evaluation -> evaluation.candidate().block().modelPos(), ContinuousRepairWelderService::comparePos)
                .thenComparing(evaluation -> evaluation.candidate().bodyId().id().toString()));
        return new RepairProbe(ray, radius, Optional.of(worldCenter), bodies, evaluations);
    }

    /**
     * Walks the sorted evaluations and places at most one block, the first eligible one that still
     * passes evaluation, so each repair places a single block.
     */
    private Optional<RepairResult> repair(ServerLevel level, RepairProbe probe, long tick) {
        for (CandidateEvaluation evaluation : probe.evaluations()) {
            if (evaluation.reason() != RejectReason.ELIGIBLE) {
                continue;
            }
            RepairCandidate candidate = evaluation.candidate();
            // Evaluation is repeated inside tryRepair against the current world and penalty state
            // rather than trusting the probe's result.
            Optional<RepairResult> repaired = tryRepair(
                    level,
                    candidate,
                    activePenalty(candidate.bodyId(), tick).isPresent()
            );
            if (repaired.isPresent()) {
                return repaired;
            }
        }
        return Optional.empty();
    }

    /**
     * The snapshot's model position is used directly as the level position, both for the checks
     * and for setBlock.
     */
    private static Optional<RepairResult> tryRepair(ServerLevel level, RepairCandidate candidate, boolean penaltyActive) {
        BodyId bodyId = candidate.bodyId();
        SnapshotBlock block = candidate.block();
        if (evaluateCandidate(level, candidate, penaltyActive).reason() != RejectReason.ELIGIBLE) {
            return Optional.empty();
        }

        level.setBlock(block.modelPos(), block.state(), Block.UPDATE_ALL);
        // The block entity is restored after the block is placed, because only then does the level
        // hold an entity at that position to load the tag into.
        block.blockEntityTag().ifPresent(tag -> restoreBlockEntity(level, block.modelPos(), tag));
        return Optional.of(new RepairResult(bodyId, block.modelPos(), block.state(), block.value()));
    }

    /**
     * Checks run in a fixed order and the first failure is reported: penalty, snapshot air,
     * unloaded position, a different body owning the position, then a non-air block already there.
     */
    private static CandidateEvaluation evaluateCandidate(ServerLevel level, RepairCandidate candidate, boolean penaltyActive) {
        if (penaltyActive) {
            return new CandidateEvaluation(candidate, RejectReason.PENALTY_ACTIVE);
        }
        BodyId bodyId = candidate.bodyId();
        SnapshotBlock block = candidate.block();
        if (block.state().isAir() || !level.isLoaded(block.modelPos())) {
            return new CandidateEvaluation(
                    candidate,
                    block.state().isAir() ? RejectReason.SNAPSHOT_AIR : RejectReason.NOT_LOADED
            );
        }
        Optional<BodyId> owner = SynaxisPhysics.bodyAt(level, block.modelPos());
        // A position owned by no body is allowed; only ownership by another body rejects it.
        if (owner.isPresent() && !owner.get().equals(bodyId)) {
            return new CandidateEvaluation(candidate, RejectReason.OWNER_MISMATCH);
        }
        if (!level.getBlockState(block.modelPos()).isAir()) {
            return new CandidateEvaluation(candidate, RejectReason.CURRENT_SOLID);
        }
        return new CandidateEvaluation(candidate, RejectReason.ELIGIBLE);
    }

    private static void restoreBlockEntity(ServerLevel level, BlockPos pos, CompoundTag tag) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return;
        }
        // The tag is copied first so loading cannot alter the snapshot's stored tag, and
        // setChanged marks the entity for saving.
        blockEntity.loadWithComponents(tag.copy(), level.registryAccess());
        blockEntity.setChanged();
    }

    /**
     * Cooldown is 1 tick plus the value rounded up, clamped to 1..40. Example: value 3.2 gives 1 +
     * 4 = 5 ticks; value 100 gives 40; NaN or a negative value gives 1.
     */
    private static int cooldown(double value) {
        double safeValue = Double.isFinite(value) && value > 0.0D ? value : 0.0D;
        return Mth.clamp(
                BASE_REPAIR_COOLDOWN_TICKS + (int) Math.ceil(safeValue * VALUE_COOLDOWN_SCALE),
                BASE_REPAIR_COOLDOWN_TICKS,
                MAX_REPAIR_COOLDOWN_TICKS
        );
    }

    /**
     * Orders block positions by x, then y, then z.
     */
    private static int comparePos(BlockPos left, BlockPos right) {
        int x = Integer.compare(left.getX(), right.getX());
        if (x != 0) {
            return x;
        }
        int y = Integer.compare(left.getY(), right.getY());
        if (y != 0) {
            return y;
        }
        return Integer.compare(left.getZ(), right.getZ());
    }

    private static record RayScan(
            Vector3d start,
            Vector3d end,
            Optional<ShaolibBlockHitResult> hit
    ) {

        /**
         * Copies the vectors so later changes to the caller's vectors cannot move the stored ray.
         */
        private RayScan {
            start = start == null ? new Vector3d() : new Vector3d(start);
            end = end == null ? new Vector3d() : new Vector3d(end);
            hit = hit == null ? Optional.empty() : hit;
        }
    }

    /**
     * World-space box of the body's model bounds, empty when the body is unknown or its model box
     * has no positive extent on any axis.
     */
    private static Optional<AABBd> bodyWorldBounds(BodyId bodyId) {
        Optional<PhysicsBodyView> view = SynaxisPhysics.bodyLookup().view(bodyId);
        if (view.isEmpty()) {
            return Optional.empty();
        }
        AABBic modelBounds = view.get().modelAABBi();
        if (modelBounds == null
                || modelBounds.maxX() <= modelBounds.minX()
                || modelBounds.maxY() <= modelBounds.minY()
                || modelBounds.maxZ() <= modelBounds.minZ()) {
            return Optional.empty();
        }
        // Transforming the box by the model-to-world matrix yields an axis-aligned box enclosing
        // the rotated body.
        return Optional.of(new AABBd(
                modelBounds.minX(),
                modelBounds.minY(),
                modelBounds.minZ(),
                modelBounds.maxX(),
                modelBounds.maxY(),
                modelBounds.maxZ()
        ).transform(view.get().modelToWorld(), new AABBd()));
    }

    /**
     * Draws each requested debug layer as dust particles for the player's level, then shows the
     * probe summary on the action bar.
     */
    private static void renderDebug(ServerPlayer player, RepairProbe probe, EnumSet<RepairDebugLayer> layers) {
        if (layers.isEmpty()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        if (layers.contains(RepairDebugLayer.RAY)) {
            drawLine(level, probe.ray().start(), probe.ray().end(), DEBUG_RAY);
            probe.ray().hit().ifPresent(hit -> drawPoint(level, vector(hit.worldLocation()), DEBUG_HIT, 5));
        }
        if (layers.contains(RepairDebugLayer.RANGE) && probe.worldCenter().isPresent()) {
            Vector3d center = probe.worldCenter().orElseThrow();
            drawBox(level, new AABBd(
                    center.x() - probe.radius(),
                    center.y() - probe.radius(),
                    center.z() - probe.radius(),
                    center.x() + probe.radius(),
                    center.y() + probe.radius(),
                    center.z() + probe.radius()
            ), DEBUG_RANGE);
        }
        if (layers.contains(RepairDebugLayer.BODY)) {
            for (BodyProbe body : probe.bodies()) {
                body.worldBounds().ifPresent(bounds -> drawBox(level, bounds, DEBUG_BODY));
            }
        }
        if (layers.contains(RepairDebugLayer.MODEL)) {
            for (BodyProbe body : probe.bodies()) {
                body.projectedWorldCenter().ifPresent(center -> drawPoint(level, center, DEBUG_MODEL, 5));
            }
        }
        if (layers.contains(RepairDebugLayer.SNAPSHOT)) {
            // The counter is shared across all bodies, so once DEBUG_POINT_LIMIT boxes are drawn
            // every remaining body breaks on its first box.
            int drawn = 0;
            for (BodyProbe body : probe.bodies()) {
                for (AABBd bounds : body.snapshotWorldBounds()) {
                    if (drawn++ >= DEBUG_POINT_LIMIT) {
                        break;
                    }
                    drawBox(level, bounds, DEBUG_SNAPSHOT);
                }
            }
        }
        if (layers.contains(RepairDebugLayer.NEAR)) {
            drawCandidates(level, probe, evaluation -> true, DEBUG_NEAR);
        }
        if (layers.contains(RepairDebugLayer.ELIGIBLE)) {
            drawCandidates(level, probe, CandidateEvaluation::eligible, DEBUG_ELIGIBLE);
        }
        if (layers.contains(RepairDebugLayer.REJECT)) {
            drawRejects(level, probe);
        }
        player.displayClientMessage(Component.literal(probe.summary()), true);
    }

    /**
     * Draws a point at each matching candidate's block centre, stopping after DEBUG_POINT_LIMIT
     * matches; candidates whose position cannot be converted to world space count toward the limit
     * but draw nothing.
     */
    private static void drawCandidates(
            ServerLevel level,
            RepairProbe probe,
            java.util.function.Predicate<CandidateEvaluation> predicate,
            ParticleOptions particle
    ) {
        int drawn = 0;
        for (CandidateEvaluation evaluation : probe.evaluations()) {
            if (!predicate.test(evaluation)) {
                continue;
            }
            if (drawn++ >= DEBUG_POINT_LIMIT) {
                return;
            }
            repairCandidateWorldPosition(level, evaluation.candidate())
                    .ifPresent(position -> drawPoint(level, position, particle, 3));
        }
    }

    /**
     * Like drawCandidates for non-eligible candidates, coloured by reason.
     */
    private static void drawRejects(ServerLevel level, RepairProbe probe) {
        int drawn = 0;
        for (CandidateEvaluation evaluation : probe.evaluations()) {
            if (evaluation.eligible()) {
                continue;
            }
            if (drawn++ >= DEBUG_POINT_LIMIT) {
                return;
            }
            repairCandidateWorldPosition(level, evaluation.candidate())
                    .ifPresent(position -> drawPoint(level, position, rejectParticle(evaluation.reason()), 3));
        }
    }

    /**
     * Uses the block centre, the position plus 0.5 on each axis, converted from the body's model
     * space to world space.
     */
    private static Optional<Vector3d> repairCandidateWorldPosition(ServerLevel level, RepairCandidate candidate) {
        BlockPos pos = candidate.block().modelPos();
        return SynaxisPhysics.spatialQueries().modelToWorld(
                level,
                candidate.bodyId(),
                new Vector3d(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D),
                new Vector3d()
        );
    }

    private static ParticleOptions rejectParticle(RejectReason reason) {
        // The switch lists every constant because a switch expression over an enum must be
        // exhaustive; eligible candidates never reach it from drawRejects.
        return switch (reason) {
            case CURRENT_SOLID -> DEBUG_REJECT_SOLID;
            case OWNER_MISMATCH -> DEBUG_REJECT_OWNER;
            case NOT_LOADED -> DEBUG_REJECT_NOT_LOADED;
            case SNAPSHOT_AIR, PENALTY_ACTIVE, ELIGIBLE -> DEBUG_REJECT_OTHER;
        };
    }

    /**
     * Draws the twelve edges of the box from its eight corners.
     */
    private static void drawBox(ServerLevel level, AABBd box, ParticleOptions particle) {
        Vector3d p000 = new Vector3d(box.minX(), box.minY(), box.minZ());
        Vector3d p001 = new Vector3d(box.minX(), box.minY(), box.maxZ());
        Vector3d p010 = new Vector3d(box.minX(), box.maxY(), box.minZ());
        Vector3d p011 = new Vector3d(box.minX(), box.maxY(), box.maxZ());
        Vector3d p100 = new Vector3d(box.maxX(), box.minY(), box.minZ());
        Vector3d p101 = new Vector3d(box.maxX(), box.minY(), box.maxZ());
        Vector3d p110 = new Vector3d(box.maxX(), box.maxY(), box.minZ());
        Vector3d p111 = new Vector3d(box.maxX(), box.maxY(), box.maxZ());
        drawLine(level, p000, p001, particle);
        drawLine(level, p000, p010, particle);
        drawLine(level, p000, p100, particle);
        drawLine(level, p001, p011, particle);
        drawLine(level, p001, p101, particle);
        drawLine(level, p010, p011, particle);
        drawLine(level, p010, p110, particle);
        drawLine(level, p100, p101, particle);
        drawLine(level, p100, p110, particle);
        drawLine(level, p011, p111, particle);
        drawLine(level, p101, p111, particle);
        drawLine(level, p110, p111, particle);
    }

    private static void drawLine(ServerLevel level, Vector3dc from, Vector3dc to, ParticleOptions particle) {
        double distance = from.distance(to);
        // About three particles per block of length, clamped to 2..48 segments; the loop draws
        // both ends, so a 1-block line gets ceil(3) = 3 segments and 4 particles, and a 20-block
        // line gets 48 segments and 49 particles.
        int samples = Mth.clamp((int) Math.ceil(distance * 3.0D), 2, DEBUG_LINE_MAX_SAMPLES);
        for (int i = 0; i <= samples; i++) {
            double t = samples == 0 ? 0.0D : (double) i / samples;
            double x = Mth.lerp(t, from.x(), to.x());
            double y = Mth.lerp(t, from.y(), to.y());
            double z = Mth.lerp(t, from.z(), to.z());
            level.sendParticles(particle, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * The small spread jitters the particles so a point reads as a little cluster.
     */
    private static void drawPoint(ServerLevel level, Vector3dc point, ParticleOptions particle, int count) {
        level.sendParticles(
                particle,
                point.x(),
                point.y(),
                point.z(),
                count,
                0.035D,
                0.035D,
                0.035D,
                0.0D
        );
    }

    private static DustParticleOptions dust(float red, float green, float blue, float scale) {
        return new DustParticleOptions(new Vector3f(red, green, blue), scale);
    }

    /**
     * A null or unparsable id yields empty, so resolveBody falls back to scanning every level.
     */
    private static Optional<ResourceKey<Level>> dimension(String levelId) {
        ResourceLocation id = ResourceLocation.tryParse(levelId == null ? "" : levelId);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(Registries.DIMENSION, id));
    }

    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    /**
     * Result of one probe; the compact constructor copies vectors and lists so the record does not
     * share mutable state with the probe code.
     */
    private record RepairProbe(
            RayScan ray,
            double radius,
            Optional<Vector3d> worldCenter,
            List<BodyProbe> bodies,
            List<CandidateEvaluation> evaluations
    ) {

        private RepairProbe {
            ray = Objects.requireNonNull(ray, "ray");
            radius = Math.max(0.0D, radius);
            worldCenter = worldCenter == null ? Optional.empty() : worldCenter.map(Vector3d::new);
            bodies = bodies == null ? List.of() : List.copyOf(bodies);
            evaluations = evaluations == null ? List.of() : List.copyOf(evaluations);
        }

        static RepairProbe miss(RayScan ray, double radius) {
            return new RepairProbe(ray, radius, Optional.empty(), List.of(), List.of());
        }

        /**
         * Counts eligible candidates and rejects per reason; every reason starts at zero so the
         * map lookups in the string never yield null. The hit shows the first 8 characters of the
         * body UUID, or "miss".
         */
        String summary() {
            EnumMap<RejectReason, Integer> rejects = new EnumMap<>(RejectReason.class);
            for (RejectReason reason : RejectReason.values()) {
                rejects.put(reason, 0);
            }
            int eligible = 0;
            for (CandidateEvaluation evaluation : evaluations) {
                if (evaluation.eligible()) {
                    eligible++;
                } else {
                    rejects.compute(evaluation.reason(), (ignored, count) -> count == null ? 1 : count + 1);
                }
            }
            int leases = bodies.stream().mapToInt(BodyProbe::leaseCount).sum();
            int snapshotBlocks = bodies.stream().mapToInt(BodyProbe::matchedSnapshotBlocks).sum();
            int near = bodies.stream().mapToInt(BodyProbe::nearCount).sum();
            String hit = ray.hit()
                    .flatMap(ShaolibBlockHitResult::bodyId)
                    .map(ContinuousRepairWelderService::shortUuid)
                    .orElse("miss");
            return "repair dbg hit=" + hit
                    + " bodies=" + bodies.size()
                    + " leases=" + leases
                    + " snap=" + snapshotBlocks
                    + " near=" + near
                    + " ok=" + eligible
                    + " solid=" + rejects.get(RejectReason.CURRENT_SOLID)
                    + " owner=" + rejects.get(RejectReason.OWNER_MISMATCH)
                    + " unloaded=" + rejects.get(RejectReason.NOT_LOADED)
                    + " air=" + rejects.get(RejectReason.SNAPSHOT_AIR)
                    + " penalty=" + rejects.get(RejectReason.PENALTY_ACTIVE);
        }
    }

    /**
     * Per-body diagnostics for debug output; counts are clamped to at least zero and boxes and
     * vectors are copied.
     */
    private record BodyProbe(
            BodyId bodyId,
            Optional<AABBd> worldBounds,
            Optional<Vector3d> modelCenter,
            Optional<Vector3d> projectedWorldCenter,
            int leaseCount,
            int matchedSnapshotBlocks,
            int nearCount,
            List<AABBd> snapshotWorldBounds
    ) {

        private BodyProbe {
            bodyId = Objects.requireNonNull(bodyId, "bodyId");
            worldBounds = worldBounds == null ? Optional.empty() : worldBounds.map(AABBd::new);
            modelCenter = modelCenter == null ? Optional.empty() : modelCenter.map(Vector3d::new);
            projectedWorldCenter = projectedWorldCenter == null ? Optional.empty() : projectedWorldCenter.map(Vector3d::new);
            leaseCount = Math.max(0, leaseCount);
            matchedSnapshotBlocks = Math.max(0, matchedSnapshotBlocks);
            nearCount = Math.max(0, nearCount);
            snapshotWorldBounds = snapshotWorldBounds == null ? List.of() : snapshotWorldBounds.stream().map(AABBd::new).toList();
        }
    }

    private record CandidateEvaluation(
            RepairCandidate candidate,
            RejectReason reason
    ) {

        private CandidateEvaluation {
            candidate = Objects.requireNonNull(candidate, "candidate");
            // A missing reason is treated as snapshot air, which is a rejection.
            reason = reason == null ? RejectReason.SNAPSHOT_AIR : reason;
        }

        boolean eligible() {
            return this.reason == RejectReason.ELIGIBLE;
        }

        double distanceSquared() {
            return this.candidate.distanceSquared();
        }
    }

    private enum RejectReason {
        ELIGIBLE,
        SNAPSHOT_AIR,
        PENALTY_ACTIVE,
        NOT_LOADED,
        OWNER_MISMATCH,
        CURRENT_SOLID
    }

    /**
     * Outcome of repairClusterOnce; the compact constructor clamps counts and cooldown to zero or
     * more and replaces a non-finite or non-positive value with zero.
     */
    public record InstantRepairResult(
            boolean repaired,
            int repairedBlocks,
            double totalValue,
            int cooldownTicks
    ) {

        public InstantRepairResult {
            repairedBlocks = Math.max(0, repairedBlocks);
            totalValue = Double.isFinite(totalValue) && totalValue > 0.0D ? totalValue : 0.0D;
            cooldownTicks = Math.max(0, cooldownTicks);
        }

        static InstantRepairResult success(int repairedBlocks, double totalValue, int cooldownTicks) {
            return new InstantRepairResult(true, repairedBlocks, totalValue, cooldownTicks);
        }

        static InstantRepairResult failed() {
            return new InstantRepairResult(false, 0, 0.0D, 0);
        }
    }

    /**
     * Per-player state for one continuous use of the welder. It is discarded by tick() once the
     * player stops using the item and its repair cooldown has passed, which also drops its cached
     * indices.
     */
    private static final class ContinuousSession {

        /**
         * Snapshot indices built during this session; they are kept for the session's lifetime and
         * discarded with it.
         */
        private final Map<SnapshotIndexKey, BodySnapshotIndex> indices = new HashMap<>();
        /**
         * Server tick before which no repair is attempted; coolingDown compares against it.
         */
        private long nextRepairTick;
        private long nextStatusTick;
        private long nextDebugTick;
        /**
         * Length of the last cooldown, sent as the widget total so the client can show how much of
         * it remains.
         */
        private int lastCooldownTicks = BASE_REPAIR_COOLDOWN_TICKS;
        /**
         * Last nearby-body lookup, replaced whenever CandidateCache.matches fails.
         */
        private CandidateCache candidateCache;

        boolean coolingDown(long tick) {
            return tick < this.nextRepairTick;
        }

        void useTick(
                ServerPlayer player,
                double radius,
                double maxRange,
                ContinuousRepairWelderService service,
                BodyRepairValueResolver valueResolver,
                RepairDebugSessions debugSessions
        ) {
            ServerLevel level = player.serverLevel();
            long tick = service.server.getTickCount();
            boolean debugActive = debugSessions.active(player.getUUID());
            if (coolingDown(tick)) {
                // While cooling down, only the widget is refreshed and no probe runs, except a
                // debug probe at most every 2 ticks.
                service.sendWidget(player, ArcadeCrosshairWidgetState.COOLDOWN, this.lastCooldownTicks, (int) Math.max(0L, this.nextRepairTick - tick));
                if (debugActive && tick >= this.nextDebugTick) {
                    RepairProbe probe = probe(level, player, radius, maxRange, this, valueResolver, service, tick);
                    renderDebug(player, probe, debugSessions.layers(player.getUUID()));
                    this.nextDebugTick = tick + 2L;
                }
                return;
            }

            // The debug overlay is drawn before the outcome is decided, so it also shows probes
            // that end in a miss or a block.
            RepairProbe probe = probe(level, player, radius, maxRange, this, valueResolver, service, tick);
            if (debugActive) {
                renderDebug(player, probe, debugSessions.layers(player.getUUID()));
                this.nextDebugTick = tick + 2L;
            }
            if (probe.ray().hit().isEmpty()) {
                this.nextRepairTick = tick + MISS_RETRY_TICKS;
                this.lastCooldownTicks = BASE_REPAIR_COOLDOWN_TICKS;
                service.sendWidget(player, ArcadeCrosshairWidgetState.UNKNOWN, 0, 0);
                status(player, "continuous_repair_welder.message.no_target", tick);
                return;
            }
            BodyId hitBodyId = new BodyId(
                    level.dimension(),
                    probe.ray().hit().orElseThrow().bodyId().orElseThrow()
            );
            // Only the hit body's penalty stops the whole attempt here; penalties on other nearby
            // bodies only reject their own candidates.
            Optional<RepairPenalty> penalty = service.activePenalty(hitBodyId, tick);
            if (penalty.isPresent()) {
                RepairPenalty activePenalty = penalty.get();
                this.nextRepairTick = tick + MISS_RETRY_TICKS;
                this.lastCooldownTicks = BASE_REPAIR_COOLDOWN_TICKS;
                service.sendWidget(player, ArcadeCrosshairWidgetState.BLOCKED, activePenalty.totalTicks(), activePenalty.remainingTicks(tick));
                status(player, "continuous_repair_welder.message.blocked", tick, activePenalty.remainingSeconds(tick));
                return;
            }

            Optional<RepairResult> repaired = service.repair(level, probe, tick);
            if (repaired.isEmpty()) {
                this.nextRepairTick = tick + MISS_RETRY_TICKS;
                this.lastCooldownTicks = BASE_REPAIR_COOLDOWN_TICKS;
                service.sendWidget(player, ArcadeCrosshairWidgetState.AVAILABLE, 0, 0);
                status(player, "continuous_repair_welder.message.no_repairable_blocks", tick);
                return;
            }

            RepairResult result = repaired.get();
            // The cooldown depends on the value of the block just placed, so valuable blocks slow
            // the welder down more.
            int cooldown = cooldown(result.value());
            this.nextRepairTick = tick + cooldown;
            this.lastCooldownTicks = cooldown;
            service.sendWidget(player, ArcadeCrosshairWidgetState.COOLDOWN, cooldown, cooldown);
            // The success message is not throttled by status; only the miss, blocked and empty
            // messages are.
            player.displayClientMessage(
                    TaovArcade.UI_TEXT.text(
                            "continuous_repair_welder.message.repaired",
                            result.modelPos().toShortString(),
                            String.format(Locale.ROOT, "%.1f", result.value())
                    ),
                    true
            );
        }

        /**
         * Reuses the cached body list while the hit point stays within 0.5 blocks, the radius is
         * unchanged and the TTL has not passed; the cache uses level game time, not the server
         * tick count.
         */
        List<BodyId> candidates(ServerLevel level, Vector3dc worldCenter, double radius) {
            long tick = level.getGameTime();
            if (this.candidateCache != null && this.candidateCache.matches(worldCenter, radius, tick)) {
                return this.candidateCache.bodyIds();
            }
            List<BodyId> bodyIds = BodyRepairCandidateLookup.find(level, worldCenter, radius);
            // Stored with a copied centre so the caller's vector can keep changing; cached at game
            // time 100, it matches through game time 105.
            this.candidateCache = new CandidateCache(new Vector3d(worldCenter), radius, tick + CANDIDATE_CACHE_TTL_TICKS, bodyIds);
            return bodyIds;
        }

        BodySnapshotIndex index(
                BodyClusterSnapshotLease lease,
                BodyId bodyId,
                ServerLevel level,
                BodyRepairValueResolver valueResolver
        ) {
            SnapshotIndexKey key = new SnapshotIndexKey(lease.markerPos(), lease.snapshot().capturedTick(), bodyId.id());
            return this.indices.computeIfAbsent(
                    key,
                    ignored -> BodySnapshotIndex.create(lease.snapshot(), bodyId, level, valueResolver)
            );
        }

        /**
         * Action-bar status messages are limited to one per STATUS_INTERVAL_TICKS per session,
         * whatever their key.
         */
        private void status(ServerPlayer player, String key, long tick, Object... args) {
            if (tick < this.nextStatusTick) {
                return;
            }
            this.nextStatusTick = tick + STATUS_INTERVAL_TICKS;
            player.displayClientMessage(TaovArcade.UI_TEXT.text(key, args), true);
        }
    }

    private record CandidateCache(
            Vector3d worldCenter,
            double radius,
            long expiresAtTick,
            List<BodyId> bodyIds
    ) {

        private CandidateCache {
            worldCenter = worldCenter == null ? new Vector3d() : new Vector3d(worldCenter);
            radius = Math.max(0.0D, radius);
            bodyIds = bodyIds == null ? List.of() : List.copyOf(bodyIds);
        }

        /**
         * A cache hit needs all three: tick not past expiry, the same radius within 1e-6, and
         * centres no more than 0.5 blocks apart, since 0.25 is the squared distance.
         */
        boolean matches(Vector3dc center, double radius, long tick) {
            return tick <= this.expiresAtTick
                    && Math.abs(this.radius - radius) <= 1.0e-6D
                    && this.worldCenter.distanceSquared(center) <= 0.25D;
        }
    }

    private record SnapshotIndexKey(
            BlockPos markerPos,
            long capturedTick,
            UUID bodyId
    ) {

        private SnapshotIndexKey {
            // Position is made immutable because a mutable BlockPos changing later would break its
            // use as a map key.
            markerPos = markerPos == null ? BlockPos.ZERO : markerPos.immutable();
            bodyId = bodyId == null ? new UUID(0L, 0L) : bodyId;
        }
    }

    /**
     * Snapshot blocks of one body keyed by model position, used for neighbourhood lookups and
     * repair.
     */
    private record BodySnapshotIndex(
            BodyId bodyId,
            Map<BlockPos, SnapshotBlock> blocks
    ) {

        private BodySnapshotIndex {
            bodyId = Objects.requireNonNull(bodyId, "bodyId");
            blocks = blocks == null ? Map.of() : Map.copyOf(blocks);
        }

        static BodySnapshotIndex create(
                ArcadeBodyClusterSnapshot snapshot,
                BodyId bodyId,
                ServerLevel level,
                BodyRepairValueResolver valueResolver
        ) {
            // A missing snapshot or body yields an empty index tagged with the ground body, so it
            // produces no candidates.
            if (snapshot == null || bodyId == null) {
                return new BodySnapshotIndex(BodyId.ground(level.dimension()), Map.of());
            }
            Map<BlockPos, SnapshotBlock> blocks = new HashMap<>();
            for (ArcadeBodyClusterSnapshot.BodySnapshot body : snapshot.bodies()) {
                // Only snapshot bodies whose UUID hint equals the target body contribute; entries
                // without a hint are skipped.
                if (body.bodyUuidHint().isEmpty() || !body.bodyUuidHint().orElseThrow().equals(bodyId.id())) {
                    continue;
                }
                for (ArcadeBodyClusterSnapshot.BlockSnapshot block : body.blocks()) {
                    BlockPos modelPos = body.anchor().offset(block.offset());
                    BlockState state = snapshot.state(block.stateIndex()).orElse(null);
                    // Air and state indices the snapshot cannot resolve are left out, so the index
                    // holds only blocks that can be placed.
                    if (state == null || state.isAir()) {
                        continue;
                    }
                    Optional<CompoundTag> blockEntityTag = block.blockEntityTag();
                    double value = sanitizeValue(valueResolver.value(level, modelPos, state, blockEntityTag));
                    // If two entries land on the same model position, the later one replaces the
                    // earlier.
                    blocks.put(modelPos, new SnapshotBlock(modelPos, state, blockEntityTag, value));
                }
            }
            return new BodySnapshotIndex(bodyId, blocks);
        }

        int blockCount() {
            return this.blocks.size();
        }

        /**
         * Integer bounds of the indexed blocks, with max extended by one so whole blocks are
         * covered, then moved to world space. Example: blocks at x 2 and 5 span 2 to 6.
         */
        Optional<AABBd> worldBounds(ServerLevel level) {
            if (this.blocks.isEmpty()) {
                return Optional.empty();
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : this.blocks.keySet()) {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX() + 1);
                maxY = Math.max(maxY, pos.getY() + 1);
                maxZ = Math.max(maxZ, pos.getZ() + 1);
            }
            Optional<PhysicsBodyView> view = SynaxisPhysics.bodyLookup().view(this.bodyId);
            // Empty when the body is no longer known to physics or lives in another dimension than
            // the given level.
            if (view.isEmpty() || !level.dimension().equals(this.bodyId.dimension())) {
                return Optional.empty();
            }
            return Optional.of(new AABBd(minX, minY, minZ, maxX, maxY, maxZ)
                    .transform(view.get().modelToWorld(), new AABBd()));
        }

        /**
         * Collects every indexed block inside the cube of half-size ceil(radius) around the centre
         * block, recording each one's squared distance from its block centre to the exact centre
         * point. Radius 1.5 gives half-size 2, a 5 by 5 by 5 cube of 125 lookups.
         */
        void near(
                BlockPos centerBlock,
                Vector3dc center,
                double radius,
                List<RepairCandidate> target
        ) {
            if (centerBlock == null || center == null || target == null || this.blocks.isEmpty()) {
                return;
            }
            int blockRadius = (int) Math.ceil(Math.max(0.0D, radius));
            for (int x = -blockRadius; x <= blockRadius; x++) {
                for (int y = -blockRadius; y <= blockRadius; y++) {
                    for (int z = -blockRadius; z <= blockRadius; z++) {
                        BlockPos pos = centerBlock.offset(x, y, z);
                        SnapshotBlock block = this.blocks.get(pos);
                        if (block == null) {
                            continue;
                        }
                        double distanceSquared = distanceSquared(block.modelPos(), center);
                        target.add(new RepairCandidate(this.bodyId, block, distanceSquared));
                    }
                }
            }
        }

        private static double distanceSquared(BlockPos pos, Vector3dc center) {
            double dx = pos.getX() + 0.5D - center.x();
            double dy = pos.getY() + 0.5D - center.y();
            double dz = pos.getZ() + 0.5D - center.z();
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * Resolver values that are non-finite, zero or negative fall back to 1.0, so every block
         * costs at least a 2-tick cooldown.
         */
        private static double sanitizeValue(double value) {
            return Double.isFinite(value) && value > 0.0D ? value : 1.0D;
        }
    }

    private record SnapshotBlock(
            BlockPos modelPos,
            BlockState state,
            Optional<CompoundTag> blockEntityTag,
            double value
    ) {

        private SnapshotBlock {
            modelPos = modelPos == null ? BlockPos.ZERO : modelPos.immutable();
            // The tag is copied so edits to the caller's tag do not reach the snapshot block.
            blockEntityTag = blockEntityTag == null ? Optional.empty() : blockEntityTag.map(CompoundTag::copy);
            value = Double.isFinite(value) && value > 0.0D ? value : 1.0D;
        }
    }

    /**
     * distanceSquared is the sort key in probe and is zero for instant repair.
     */
    private record RepairCandidate(
            BodyId bodyId,
            SnapshotBlock block,
            double distanceSquared
    ) {
    }

    /**
     * Running total for repairClusterOnce: one count and the block's value per successful
     * placement.
     */
    private static final class InstantRepairAccumulator {

        private int repairedBlocks;
        private double totalValue;

        void accept(RepairResult result) {
            if (result == null) {
                return;
            }
            this.repairedBlocks++;
            this.totalValue += result.value();
        }

        int repairedBlocks() {
            return this.repairedBlocks;
        }

        double totalValue() {
            return this.totalValue;
        }
    }

    /**
     * Penalty window from startedAtTick up to, but not including, untilTick; the constructor keeps
     * the start at zero or more and the end no earlier than the start.
     */
    private record RepairPenalty(
            long startedAtTick,
            long untilTick
    ) {

        private RepairPenalty {
            startedAtTick = Math.max(0L, startedAtTick);
            untilTick = Math.max(startedAtTick, untilTick);
        }

        /**
         * The penalty ends exactly at untilTick: with untilTick 260, tick 259 is still blocked and
         * tick 260 is free.
         */
        boolean expired(long tick) {
            return tick >= this.untilTick;
        }

        int totalTicks() {
            return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, this.untilTick - this.startedAtTick));
        }

        int remainingTicks(long tick) {
            return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, this.untilTick - tick));
        }

        /**
         * Rounds remaining ticks up to whole seconds, never showing less than 1. Example: 21 ticks
         * gives (21 + 19) / 20 = 2; 0 ticks gives 1.
         */
        int remainingSeconds(long tick) {
            return Math.max(1, (remainingTicks(tick) + 19) / 20);
        }
    }

    private static String shortUuid(UUID uuid) {
        String value = uuid == null ? "" : uuid.toString();
        return value.length() <= 8 ? value : value.substring(0, 8);
    }

    /**
     * One placed block with its body, level position, state and value; the value drives the
     * continuous cooldown and the instant total.
     */
    private record RepairResult(
            BodyId bodyId,
            BlockPos modelPos,
            BlockState state,
            double value
    ) {
    }
}
