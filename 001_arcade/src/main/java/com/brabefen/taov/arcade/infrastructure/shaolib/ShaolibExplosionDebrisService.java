/*
 * Turns the blocks removed by an explosion into physics debris bodies. On each modified-explosion
 * event, the main-world block snapshots are scored by distance from the blast, exposed faces and
 * hardness. Connected regions are split into fragments by a randomized best-first flood fill, the
 * best-scoring fragments are kept, and each is queued for placement as a new sub-level with an
 * outward impulse. Each tick places the queued fragments, then applies pending impulses, then
 * schedules age-based cleanup, retries it and forgets removed debris. debrisById holds live
 * debris, and recentlyRemovedDebrisById keeps short-lived tombstones so split children reported
 * after their source's deletion are still tracked as debris.
 */
package com.brabefen.taov.arcade.infrastructure.shaolib;

import com.brabefen.shaolib.api.explosion.ModifiedExplosionBlockSnapshot;
import com.brabefen.shaolib.api.explosion.ModifiedExplosionEvent;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.config.TaovArcadeConfigs;
import com.brabefen.taov.arcade.infrastructure.sable.PendingSubLevelCleanupService;
import com.brabefen.taov.arcade.infrastructure.sable.SableServerBodyTopologyIndex;
import com.brabefen.taov.arcade.infrastructure.sable.SableSubLevelBlockPlacer;
import com.brabefen.taov.arcade.infrastructure.sable.SubLevelCleanupAction;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ShaolibExplosionDebrisService {
    /**
     * How long a removed debris record stays in recentlyRemovedDebrisById so a late split report
     * can still find its source; an entry removed at tick 100 first expires at tick 201.
     */
    private static final long LINEAGE_TOMBSTONE_TTL_TICKS = 100L;
    /**
     * Minimum ticks between re-sending a cleanup request for a body the topology index does not
     * yet report as deleted.
     */
    private static final long CLEANUP_RETRY_INTERVAL_TICKS = 200L;
    /**
     * Cap on tombstones; trimRecentlyRemovedDebris evicts the earliest-inserted entries above it.
     */
    private static final int MAX_RECENTLY_REMOVED_DEBRIS = 1024;
    /**
     * Cap on queued fragment placements; enqueueAssembly drops the oldest entry to make room.
     */
    private static final int MAX_PENDING_ASSEMBLIES = 256;
    /**
     * Cap on queued impulses; enqueueImpulse drops the oldest entry to make room.
     */
    private static final int MAX_PENDING_IMPULSES = 256;
    /**
     * Limit on queued impulse retries: attempts 0 through 7 are tried from the queue, and a
     * failure at attempt 7 is dropped, so with the immediate try at placement an impulse is tried
     * at most nine times.
     */
    private static final int MAX_IMPULSE_ATTEMPTS = 8;
    /**
     * Factor shared by every selection score, so it scales scores but does not change their
     * ranking.
     */
    private static final double BASE_KEEP_WEIGHT = 0.7D;

    private final MinecraftServer server;
    private final SableServerBodyTopologyIndex bodyTopology;
    private final PendingSubLevelCleanupService cleanupService;
    /**
     * Fragments waiting to be placed, first in first out; filled during event handling and drained
     * completely by the next tick.
     */
    private final ArrayDeque<PendingFragmentAssembly> pendingAssemblies = new ArrayDeque<>();
    /**
     * Impulses that could not be applied yet because the new body had no valid rigid body handle.
     */
    private final ArrayDeque<PendingImpulse> pendingImpulses = new ArrayDeque<>();
    /**
     * Live debris keyed by sub-level id. Records are immutable and are replaced under the same key
     * when a cleanup request is recorded.
     */
    private final LinkedHashMap<UUID, DebrisRecord> debrisById = new LinkedHashMap<>();
    /**
     * Tombstones of removed debris, in insertion order, so trimming starts at the
     * earliest-inserted key.
     */
    private final LinkedHashMap<UUID, RemovedDebrisRecord> recentlyRemovedDebrisById = new LinkedHashMap<>();

    public ShaolibExplosionDebrisService(
            final MinecraftServer server,
            final SableServerBodyTopologyIndex bodyTopology,
            final PendingSubLevelCleanupService cleanupService
    ) {
        this.server = Objects.requireNonNull(server, "server");
        this.bodyTopology = Objects.requireNonNull(bodyTopology, "bodyTopology");
        this.cleanupService = Objects.requireNonNull(cleanupService, "cleanupService");
    }

    /**
     * Adds one static listener to the NeoForge event bus that forwards each modified explosion to
     * the service of the matching server host.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ShaolibExplosionDebrisService::routeModifiedExplosion);
    }

    /**
     * Events without a level, or for servers that ArcadeServerHosts does not find, are ignored.
     */
    private static void routeModifiedExplosion(final ModifiedExplosionEvent event) {
        if (event == null || event.level() == null) {
            return;
        }
        ArcadeServerHosts.find(event.level().getServer())
                .ifPresent(host -> host.explosionDebris().onModifiedExplosion(event));
    }

    public void onModifiedExplosion(final ModifiedExplosionEvent event) {
        // Cheap rejections come first: no event, a non-positive radius or no affected positions.
        if (event == null || event.radius() <= 0.0F || event.affectedPositions().isEmpty()) {
            return;
        }
        if (!TaovArcadeConfigs.SERVER.explosionDebris.enabled()) {
            return;
        }
        final var tuning = DebrisTuning.from(TaovArcadeConfigs.SERVER.explosionDebris);
        // Tuning is disabled when the sanitized block or fragment cap is zero.
        if (tuning.disabled()) {
            return;
        }
        final var snapshots = event.blockSnapshots();
        // Early exit on the raw snapshot count; filtering can only lower it, so the fragment step
        // could never reach the minimum.
        if (snapshots.size() < tuning.minFragmentBlocks()) {
            return;
        }

        final ServerLevel level = event.level();
        // The container may be null; DebrisFrame.resolve only needs it for groups with a body id.
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Deterministic per explosion so identical explosions fragment identically.
        final Random random = new Random(seed(event));

        // Shared across all groups, so maxFragmentsPerExplosion caps the whole explosion, not each
        // group.
        int queuedFragments = 0;
        // groupSnapshots keeps only snapshots without a body id, so there is at most one group and
        // its frame is the identity pose.
        final var groups = groupSnapshots(snapshots, tuning);
        for (final var entry : groups.entrySet()) {
            if (queuedFragments >= tuning.maxFragmentsPerExplosion()) {
                break;
            }
            final DebrisFrame frame = DebrisFrame.resolve(level, container, entry.getKey().bodyId()).orElse(null);
            if (frame == null) {
                continue;
            }
            // Samples and fragment centers are computed in world space through the frame, which
            // keeps the blast center comparable.
            final var samples = buildSamples(level, frame, entry.getValue(), event.center(), event.radius());
            final var fragments = fragment(samples, event.center(), event.radius(), random, tuning);
            for (final Fragment fragment : fragments) {
                if (queuedFragments >= tuning.maxFragmentsPerExplosion()) {
                    break;
                }
                // Placement is deferred to tick, so event handling only computes fragments and
                // fills the queue.
                enqueueAssembly(createAssembly(level, frame, fragment));
                queuedFragments++;
            }
        }
    }

    public void applyTopology(final SableServerBodyTopologyIndex.TopologyBatch batch, final long gameTick) {
        Objects.requireNonNull(batch, "batch");
        // Splits are applied before deletions, so a debris source deleted in the same batch is
        // still live when its children are registered.
        for (final SableServerBodyTopologyIndex.ResolvedSplit split : batch.splits()) {
            applySplit(split, gameTick);
        }
        for (final SableServerBodyTopologyIndex.ResolvedLifecycle lifecycle : batch.lifecycles()) {
            if (lifecycle.body().lifecycle() == BodyLifecycle.DELETED) {
                // A deleted body loses its live record, which moves into the tombstones for split
                // children that arrive later.
                final DebrisRecord removed = debrisById.remove(lifecycle.body().bodyId());
                if (removed != null) {
                    rememberRemovedDebris(removed, gameTick);
                }
            }
        }
    }

    public void tick(final long gameTick) {
        // Placement runs before the impulse flush, so a fragment whose immediate impulse failed
        // gets a second try from the queue in the same tick.
        flushAssemblies(gameTick);
        flushImpulses();
        cleanupExpiredDebris(gameTick);
        retryRequestedCleanups(gameTick);
        // Pruning after the retry step lets a body the index now reports as deleted skip a
        // redundant retry and be removed in the same tick.
        pruneCompletedCleanupRequests(gameTick);
        expireRecentlyRemovedDebris(gameTick);
    }

    /**
     * Requests deletion of every tracked record, including ones already marked, and returns how
     * many records were asked for, whether or not the cleanup service accepted them.
     */
    public int clearAllDebris(final long gameTick) {
        // A snapshot is iterated because requestCleanup replaces entries in debrisById.
        final List<DebrisRecord> records = List.copyOf(debrisById.values());
        for (final DebrisRecord record : records) {
            requestCleanup(record, SubLevelCleanupAction.DELETE, gameTick);
        }
        return records.size();
    }

    /**
     * Counts tracked debris and how many have an accepted cleanup request; the two split counters
     * are reported as zero.
     */
    public DebrisStatus status() {
        int cleanupRequested = 0;
        for (final DebrisRecord record : debrisById.values()) {
            if (record.cleanupRequested()) {
                cleanupRequested++;
            }
        }
        return new DebrisStatus(
                debrisById.size(),
                cleanupRequested,
                0,
                0
        );
    }

    public Optional<DebrisInfo> debrisInfo(final UUID bodyId) {
        // A null id throws; an unknown id yields an empty result.
        final DebrisRecord record = debrisById.get(Objects.requireNonNull(bodyId, "bodyId"));
        return record == null ? Optional.empty() : Optional.of(DebrisInfo.from(record));
    }

    /**
     * Drains the whole assembly queue. Each entry is removed before it is placed, so a missing
     * level, a null placement or an exception drops that fragment for good.
     */
    private void flushAssemblies(final long gameTick) {
        final Iterator<PendingFragmentAssembly> iterator = pendingAssemblies.iterator();
        while (iterator.hasNext()) {
            final PendingFragmentAssembly pending = iterator.next();
            iterator.remove();
            final ServerLevel level = server.getLevel(pending.level());
            if (level == null) {
                continue;
            }
            try {
                final ServerSubLevel debris = SableSubLevelBlockPlacer.place(level, pending.pose(), pending.blocks());
                if (debris == null) {
                    continue;
                }
                // The new body is registered in the topology index before it is recorded as
                // debris, so later cleanup lookups find it there.
                bodyTopology.trackCreated(debris, gameTick);
                // Clears any tombstone under the same id so the id lives in only one of the two
                // maps.
                recentlyRemovedDebrisById.remove(debris.getUniqueId());
                debrisById.put(debris.getUniqueId(), DebrisRecord.from(debris, gameTick));
                // The impulse is tried at once; if the body has no valid handle yet, it is queued
                // with attempt count 0.
                applyImpulseOrQueue(level, debris, pending.impulseWorld(), pending.pointWorld(), 0);
            } catch (final RuntimeException exception) {
                // One failing fragment is logged and skipped; the rest of the queue is still
                // placed.
                TaovArcade.LOGGER.warn("Failed to place explosion debris fragment", exception);
            }
        }
    }

    /**
     * Keeps the queue at MAX_PENDING_ASSEMBLIES by dropping the oldest fragment, so a burst of
     * explosions favors the newest fragments.
     */
    private void enqueueAssembly(final PendingFragmentAssembly pending) {
        if (pendingAssemblies.size() >= MAX_PENDING_ASSEMBLIES) {
            pendingAssemblies.removeFirst();
        }
        pendingAssemblies.addLast(pending);
    }

    /**
     * Tries each queued impulse once. Entries whose level, container or body is gone are dropped.
     * Failures are collected and re-added after the loop so no impulse is tried twice in one pass.
     */
    private void flushImpulses() {
        final List<PendingImpulse> retries = new ArrayList<>();
        final Iterator<PendingImpulse> iterator = pendingImpulses.iterator();
        while (iterator.hasNext()) {
            final PendingImpulse pending = iterator.next();
            final ServerLevel level = server.getLevel(pending.level());
            if (level == null) {
                iterator.remove();
                continue;
            }
            final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                iterator.remove();
                continue;
            }
            final SubLevel subLevel = container.getSubLevel(pending.bodyId());
            if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
                iterator.remove();
                continue;
            }
            if (tryApplyImpulse(serverSubLevel, pending.impulseWorld(), pending.pointWorld())) {
                iterator.remove();
                continue;
            }
            iterator.remove();
            // Example: a failure at attempt 6 is requeued as 7; a failure at attempt 7 gives 8,
            // which is not below 8, so it is dropped.
            if (pending.attempts() + 1 < MAX_IMPULSE_ATTEMPTS) {
                retries.add(new PendingImpulse(
                        pending.level(),
                        pending.bodyId(),
                        pending.impulseWorld(),
                        pending.pointWorld(),
                        pending.attempts() + 1
                ));
            }
        }
        // Re-adding through enqueueImpulse keeps the cap, so a full queue can evict the oldest
        // entries to fit retries.
        retries.forEach(this::enqueueImpulse);
    }

    /**
     * Groups usable snapshots by body id, keeping event order through the LinkedHashMap. Only
     * accepted snapshots count toward maxBlocksPerExplosion, so skipped entries do not use up the
     * budget.
     */
    private static Map<DebrisGroupKey, List<ModifiedExplosionBlockSnapshot>> groupSnapshots(
            final List<ModifiedExplosionBlockSnapshot> snapshots,
            final DebrisTuning tuning
    ) {
        final Map<DebrisGroupKey, List<ModifiedExplosionBlockSnapshot>> groups = new LinkedHashMap<>();
        int accepted = 0;
        for (final ModifiedExplosionBlockSnapshot snapshot : snapshots) {
            if (accepted >= tuning.maxBlocksPerExplosion()) {
                break;
            }
            // Only blocks of the main world are turned into debris; blocks of sub-levels are skipped.
            if (snapshot == null || snapshot.blockState().isAir() || snapshot.bodyId().isPresent()) {
                continue;
            }
            groups.computeIfAbsent(new DebrisGroupKey(snapshot.bodyId()), ignored -> new ArrayList<>()).add(snapshot);
            accepted++;
        }
        return groups;
    }

    /**
     * Turns snapshots into scored samples in world space. Duplicate positions collapse to the last
     * snapshot. Blocks with no collision shape, or with a negative or non-finite destroy speed,
     * are skipped.
     */
    private static List<Sample> buildSamples(
            final ServerLevel level,
            final DebrisFrame frame,
            final List<ModifiedExplosionBlockSnapshot> snapshots,
            final Vec3 center,
            final float radius
    ) {
        final Map<BlockPos, ModifiedExplosionBlockSnapshot> byPos = new LinkedHashMap<>();
        for (final ModifiedExplosionBlockSnapshot snapshot : snapshots) {
            byPos.put(snapshot.blockPos(), snapshot);
        }
        final List<Sample> samples = new ArrayList<>(byPos.size());
        for (final ModifiedExplosionBlockSnapshot snapshot : byPos.values()) {
            final BlockState state = snapshot.blockState();
            if (state.isAir() || state.getCollisionShape(level, snapshot.blockPos()).isEmpty()) {
                continue;
            }
            final float destroySpeed = state.getDestroySpeed(level, snapshot.blockPos());
            if (!Float.isFinite(destroySpeed) || destroySpeed < 0.0F) {
                continue;
            }
            final double mass = mass(snapshot.mass());
            final Vector3d worldCenter = frame.worldCenter(snapshot.blockPos());
            final double distance = worldCenter.distance(center.x, center.y, center.z);
            final double falloff = clamp(1.0D - distance / (radius + 0.5D), 0.0D, 1.0D);
            // Faces are counted against every position in the group, including non-colliding
            // blocks that were skipped, so such a neighbor still covers a face.
            final int exposedFaces = exposedFaces(snapshot.blockPos(), byPos.keySet());
            final double surface = exposedFaces / 6.0D;
            // Example: a center 2 blocks away with radius 3.5 gives falloff 1 - 2/4 = 0.5; with 3
            // exposed faces surface is 0.5 and damage is 0.5^1.3 * 0.725, about 0.29.
            final double damage = Math.pow(falloff, 1.3D) * (0.45D + 0.55D * surface);
            // Example: destroy speed 1.5 and mass 4 give strength 1.5 * 2 = 3.0; the 0.5 floor
            // keeps strength above zero for the ratio in edgeWeight.
            final double strength = Math.max(0.5D, destroySpeed) * Math.sqrt(mass);
            samples.add(new Sample(snapshot.blockPos(), state, worldCenter, mass, falloff, clamp(damage, 0.0D, 1.0D), exposedFaces, strength));
        }
        return samples;
    }

    /**
     * Splits the samples into 6-connected components, cuts each big enough component into
     * fragments, then keeps a subset chosen by selectFragments.
     */
    private static List<Fragment> fragment(
            final List<Sample> samples,
            final Vec3 center,
            final float radius,
            final Random random,
            final DebrisTuning tuning
    ) {
        // Fewer samples than one minimum fragment means nothing can be produced.
        if (samples.size() < tuning.minFragmentBlocks()) {
            return List.of();
        }
        final Map<BlockPos, Sample> byPos = new HashMap<>();
        for (final Sample sample : samples) {
            byPos.put(sample.pos(), sample);
        }
        final List<List<Sample>> components = connectedComponents(samples, byPos);
        final List<Fragment> fragments = new ArrayList<>();
        for (final List<Sample> component : components) {
            // Components below the minimum size are dropped whole and give no debris.
            if (component.size() < tuning.minFragmentBlocks()) {
                continue;
            }
            fragments.addAll(fragmentComponent(component, byPos, center, radius, random, tuning));
        }
        // The target count uses all samples, including those in dropped components.
        return selectFragments(fragments, samples.size(), random, tuning);
    }

    /**
     * Breadth-first search over the six face neighbors. Removing a position from unvisited marks
     * it visited, so each sample lands in exactly one component.
     */
    private static List<List<Sample>> connectedComponents(final List<Sample> samples, final Map<BlockPos, Sample> byPos) {
        final List<List<Sample>> components = new ArrayList<>();
        final Set<BlockPos> unvisited = new HashSet<>();
        for (final Sample sample : samples) {
            unvisited.add(sample.pos());
        }
        final ArrayDeque<Sample> queue = new ArrayDeque<>();
        while (!unvisited.isEmpty()) {
            final BlockPos origin = unvisited.iterator().next();
            final Sample originSample = byPos.get(origin);
            if (originSample == null) {
                unvisited.remove(origin);
                continue;
            }
            final List<Sample> component = new ArrayList<>();
            queue.add(originSample);
            unvisited.remove(origin);
            while (!queue.isEmpty()) {
                final Sample sample = queue.removeFirst();
                component.add(sample);
                for (final Direction direction : Direction.values()) {
                    final BlockPos neighborPos = sample.pos().relative(direction);
                    // remove returns false for positions already visited or never present, which
                    // skips both in one test.
                    if (!unvisited.remove(neighborPos)) {
                        continue;
                    }
                    final Sample neighbor = byPos.get(neighborPos);
                    if (neighbor != null) {
                        queue.add(neighbor);
                    }
                }
            }
            components.add(component);
        }
        return components;
    }

    /**
     * Repeatedly picks a seed and grows a piece around it until fewer than minFragmentBlocks
     * samples remain.
     */
    private static List<Fragment> fragmentComponent(
            final List<Sample> component,
            final Map<BlockPos, Sample> byPos,
            final Vec3 center,
            final float radius,
            final Random random,
            final DebrisTuning tuning
    ) {
        final LinkedHashSet<Sample> remaining = new LinkedHashSet<>(component);
        final List<Fragment> fragments = new ArrayList<>();
        while (remaining.size() >= tuning.minFragmentBlocks()) {
            final Sample seed = chooseSeed(remaining, random);
            final int targetSize = targetSize(seed.damage(), random, tuning);
            final List<Sample> members = grow(seed, remaining, byPos, center, targetSize, random);
            // Members of a too-small piece are still removed, so each pass removes at least the
            // seed and the loop ends.
            members.forEach(remaining::remove);
            if (members.size() < tuning.minFragmentBlocks()) {
                continue;
            }
            final Fragment fragment = createFragment(members, center, radius, random, tuning);
            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    /**
     * Keeps the highest scoring fragments after random jitter. The count follows the sample count,
     * is at least 1, and at most the fragment cap or the number of candidates.
     */
    private static List<Fragment> selectFragments(
            final List<Fragment> candidates,
            final int sampleCount,
            final Random random,
            final DebrisTuning tuning
    ) {
        if (candidates.isEmpty()) {
            return List.of();
        }
        // Double division, so 37 samples at 8 per fragment give ceil(4.625) = 5.
        final int targetCount = (int) Math.ceil(sampleCount / tuning.targetBlocksPerFragment());
        // Upper bound is at least 1 here because disabled tuning returns earlier and candidates is
        // not empty.
        final int keepCount = clampInt(targetCount, 1, Math.min(tuning.maxFragmentsPerExplosion(), candidates.size()));
        final List<ScoredFragment> scoredFragments = candidates.stream()
                .map(fragment -> new ScoredFragment(fragment, selectionScore(fragment, random)))
                .sorted(Comparator.comparingDouble(ScoredFragment::score).reversed())
                .toList();
        return scoredFragments.subList(0, keepCount).stream()
                .map(ScoredFragment::fragment)
                .toList();
    }

    /**
     * Picks the most damaged, most exposed sample with ±15% jitter; the loop condition in
     * fragmentComponent keeps remaining non-empty, so best is always set.
     */
    private static Sample chooseSeed(final Set<Sample> remaining, final Random random) {
        Sample best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (final Sample sample : remaining) {
            // The 0.02 term gives undamaged blocks a positive score so jitter still orders them.
            // Example: damage 0.5 with 4 exposed faces scores 0.5 * 1.48 + 0.02 = 0.76 before
            // jitter.
            final double score = (sample.damage() * (1.0D + sample.exposedFaces() * 0.12D) + 0.02D)
                    * randomRange(random, 0.85D, 1.15D);
            if (score > bestScore) {
                best = sample;
                bestScore = score;
            }
        }
        return Objects.requireNonNull(best, "best");
    }

    /**
     * Maps damage to a fragment size between the low- and high-damage targets, then scales it by
     * random noise and clamps to the allowed block range.
     */
    private static int targetSize(final double damage, final Random random, final DebrisTuning tuning) {
        // Example: damage 0.475 sits halfway between 0.05 and 0.90, smoothStep gives 0.5, and
        // targets of 12 and 4 give a mean of 8.
        final double mean = lerp(
                tuning.lowDamageTargetFragmentBlocks(),
                tuning.highDamageTargetFragmentBlocks(),
                smoothStep(0.05D, 0.90D, damage)
        );
        final double variance = tuning.fragmentSizeVariance();
        // Log-normal factor with an expected value of 1.
        final double scale = Math.exp(random.nextGaussian() * variance - variance * variance * 0.5D);
        // With variance 0 the scale is exactly 1 and the size is just the rounded, clamped mean.
        return (int) Math.round(clamp(mean * scale, tuning.minFragmentBlocks(), tuning.maxFragmentBlocks()));
    }

    /**
     * Best-first growth from the seed: the frontier is a max-heap on bond weight, and growth stops
     * at targetSize or when no connected remaining sample is left, so pieces can come out smaller
     * than targeted.
     */
    private static List<Sample> grow(
            final Sample seed,
            final Set<Sample> remaining,
            final Map<BlockPos, Sample> byPos,
            final Vec3 center,
            final int targetSize,
            final Random random
    ) {
        final List<Sample> members = new ArrayList<>();
        final Set<BlockPos> memberPositions = new HashSet<>();
        final Set<BlockPos> queued = new HashSet<>();
        final PriorityQueue<FrontierEntry> frontier = new PriorityQueue<>(Comparator.comparingDouble(FrontierEntry::weight).reversed());
        members.add(seed);
        memberPositions.add(seed.pos());
        addFrontier(seed, remaining, byPos, memberPositions, queued, frontier, center, random);
        // remaining is not changed during growth; memberPositions prevents taking a sample twice.
        while (members.size() < targetSize && !frontier.isEmpty()) {
            final FrontierEntry entry = frontier.poll();
            final Sample sample = entry.sample();
            if (!remaining.contains(sample) || memberPositions.contains(sample.pos())) {
                continue;
            }
            members.add(sample);
            memberPositions.add(sample.pos());
            addFrontier(sample, remaining, byPos, memberPositions, queued, frontier, center, random);
        }
        return members;
    }

    /**
     * Adds unvisited face neighbors of a new member to the frontier. The queued set lets each
     * position enter at most once per growth, weighted by the first member that reached it.
     */
    private static void addFrontier(
            final Sample from,
            final Set<Sample> remaining,
            final Map<BlockPos, Sample> byPos,
            final Set<BlockPos> memberPositions,
            final Set<BlockPos> queued,
            final PriorityQueue<FrontierEntry> frontier,
            final Vec3 center,
            final Random random
    ) {
        for (final Direction direction : Direction.values()) {
            final BlockPos pos = from.pos().relative(direction);
            // queued.add runs before the sample lookup, so empty or already consumed positions are
            // also marked and never looked up again in this growth.
            if (memberPositions.contains(pos) || !queued.add(pos)) {
                continue;
            }
            final Sample sample = byPos.get(pos);
            if (sample == null || !remaining.contains(sample)) {
                continue;
            }
            frontier.add(new FrontierEntry(sample, edgeWeight(from, sample, direction, center, random)));
        }
    }

    /**
     * Bond weight between neighbors; higher weights are taken first, so stronger bonds keep blocks
     * in the same fragment.
     */
    private static double edgeWeight(
            final Sample from,
            final Sample to,
            final Direction direction,
            final Vec3 center,
            final Random random
    ) {
        final double materialBonus = from.state().getBlock() == to.state().getBlock() ? 1.35D : 1.0D;
        // Strengths are positive, so the ratio lies in (0, 1], with 1 for equal strength.
        final double strengthRatio = Math.min(from.strength(), to.strength()) / Math.max(from.strength(), to.strength());
        final Vector3d radial = to.worldCenter().sub(center.x, center.y, center.z, new Vector3d());
        if (radial.lengthSquared() < 1.0E-8D) {
            // A block centered on the blast has no radial direction, so straight up is used
            // instead.
            radial.set(0.0D, 1.0D, 0.0D);
        } else {
            radial.normalize();
        }
        // Bonds along the blast direction break more easily than bonds across it.
        final double radialCut = Math.abs(radial.dot(direction.getStepX(), direction.getStepY(), direction.getStepZ()));
        final double damage = (from.damage() + to.damage()) * 0.5D;
        // Example: same block type, equal strength, jitter 1 and damage 0.5 give 1.35 / 1.5 = 0.9
        // for a bond along the blast direction and 1.35 for one across it.
        return materialBonus
                * (0.35D + 0.65D * strengthRatio)
                * randomRange(random, 0.70D, 1.30D)
                / (1.0D + damage * radialCut);
    }

    /**
     * Aggregates members into a fragment with a mass-weighted center, average falloff and damage,
     * an outward impulse at an off-center point, and a base score. Returns null only for a
     * non-finite or non-positive total mass.
     */
    private static @Nullable Fragment createFragment(
            final List<Sample> members,
            final Vec3 center,
            final float blastRadius,
            final Random random,
            final DebrisTuning tuning
    ) {
        double mass = 0.0D;
        double falloff = 0.0D;
        double damage = 0.0D;
        final Vector3d centerOfMass = new Vector3d();
        for (final Sample sample : members) {
            mass += sample.mass();
            falloff += sample.falloff();
            damage += sample.damage();
            centerOfMass.fma(sample.mass(), sample.worldCenter());
        }
        if (!Double.isFinite(mass) || mass <= 0.0D) {
            return null;
        }
        centerOfMass.div(mass);
        falloff /= members.size();
        damage /= members.size();
        final Vector3d direction = centerOfMass.sub(center.x, center.y, center.z, new Vector3d());
        // A center on the blast gives no outward direction, so a random horizontal one with a
        // small upward part is used.
        if (direction.lengthSquared() < 1.0E-8D) {
            direction.set(randomRange(random, -1.0D, 1.0D), 0.25D, randomRange(random, -1.0D, 1.0D));
        }
        direction.normalize();
        direction.add(randomUnit(random).mul(0.22D)).add(0.0D, tuning.upwardBias(), 0.0D).normalize();
        // Example: radius 4 gives sqrt(1) = 1, radius 1 gives 0.5 clamped up to 0.8, and radius 16
        // or more gives 2.
        final double radiusScale = clamp(Math.sqrt(Math.max(0.5D, blastRadius) / 4.0D), 0.8D, 2.0D);
        // Example: speedScale 10, radius scale 1, falloff 0.5 and jitter 1 give 10 * 0.637, about
        // 6.37, and dividing by 8^0.10 for mass 8 gives about 5.17.
        double speed = tuning.speedScale() * radiusScale * Math.pow(Math.max(0.15D, falloff), 0.65D) * randomRange(random, 0.85D, 1.35D);
        speed /= Math.pow(Math.max(1.0D, mass), 0.10D);
        speed = Math.max(tuning.minDebrisSpeed(), speed);
        // Impulse is mass times speed, so the launch velocity is close to speed whatever the
        // fragment's mass.
        final Vector3d impulse = new Vector3d(direction).mul(mass * speed);
        final double radius = fragmentRadius(members, centerOfMass);
        // Off-center application point so the fragment also starts spinning.
        final Vector3d lever = randomPerpendicular(direction, random).mul(randomRange(random, 0.55D, 1.35D) * clamp(radius * 0.75D, 0.45D, 3.0D));
        final Vector3d point = new Vector3d(centerOfMass).add(lever);
        final double compactness = compactness(members);
        // Larger, more compact pieces nearer the blast score higher; 0.20 and 0.30 keep loose or
        // far pieces above zero.
        final double score = members.size() * (0.20D + compactness) * (0.30D + falloff);
        return new Fragment(List.copyOf(members), mass, falloff, damage, compactness, centerOfMass, impulse, point, score);
    }

    /**
     * Rescales a fragment's base score by compactness, expected survival, size and blast
     * proximity, with ±25% jitter.
     */
    private static double selectionScore(final Fragment fragment, final Random random) {
        // Example: average damage 0.2 gives 0.8, which maps to t of about 0.93 and a survival of
        // about 0.99.
        final double survival = smoothStep(0.15D, 0.85D, 1.0D - fragment.averageDamage());
        final double sizeBonus = fragment.members().size() >= 8 ? 1.10D : 1.0D;
        // Fragments right at the blast are penalized by a quarter.
        final double nearBlastPenalty = fragment.averageFalloff() > 0.90D ? 0.75D : 1.0D;
        final double weight = BASE_KEEP_WEIGHT
                * fragment.score()
                * (0.45D + 0.55D * fragment.compactness())
                * (0.35D + 0.65D * survival)
                * sizeBonus
                * nearBlastPenalty;
        return weight * randomRange(random, 0.75D, 1.25D);
    }

    private void applyImpulseOrQueue(
            final ServerLevel level,
            final ServerSubLevel subLevel,
            final Vector3d impulseWorld,
            final Vector3d pointWorld,
            final int attempts
    ) {
        if (tryApplyImpulse(subLevel, impulseWorld, pointWorld)) {
            return;
        }
        // Vectors are copied so the queued entry does not share them with the fragment.
        enqueueImpulse(new PendingImpulse(level.dimension(), subLevel.getUniqueId(), new Vector3d(impulseWorld), new Vector3d(pointWorld), attempts));
    }

    /**
     * Returns false when the sub-level has no valid rigid body handle yet. The impulse is rotated
     * into the body's local frame, while the application point is passed in world space.
     */
    private static boolean tryApplyImpulse(
            final ServerSubLevel subLevel,
            final Vector3d impulseWorld,
            final Vector3d pointWorld
    ) {
        final RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
        if (handle == null || !handle.isValid()) {
            return false;
        }
        final Vector3d impulseLocal = worldToLocal(subLevel, impulseWorld);
        handle.applyImpulseAtPoint(impulseLocal, pointWorld);
        return true;
    }

    private void enqueueImpulse(final PendingImpulse pending) {
        if (pendingImpulses.size() >= MAX_PENDING_IMPULSES) {
            pendingImpulses.removeFirst();
        }
        pendingImpulses.addLast(pending);
    }

    /**
     * Requests cleanup of debris whose age reached the configured delay, using the configured
     * strategy. Records with a request already recorded are left to retryRequestedCleanups.
     */
    private void cleanupExpiredDebris(final long gameTick) {
        final TaovArcadeConfigs.DebrisCleanupStrategy strategy = TaovArcadeConfigs.SERVER.explosionDebris.cleanupStrategy();
        if (strategy == TaovArcadeConfigs.DebrisCleanupStrategy.NONE) {
            return;
        }
        final long cleanupDelayTicks = TaovArcadeConfigs.SERVER.explosionDebris.cleanupDelayTicks();
        final SubLevelCleanupAction action = cleanupAction(strategy);
        if (action == null) {
            return;
        }
        final ArrayList<DebrisRecord> due = new ArrayList<>();
        for (final DebrisRecord record : debrisById.values()) {
            if (record.cleanupRequested()) {
                continue;
            }
            // Split children keep their source's creation tick, so they become due together with
            // it.
            if (gameTick - record.createdGameTime() >= cleanupDelayTicks) {
                due.add(record);
            }
        }
        // Requests run after the scan because requestCleanup replaces entries in debrisById.
        for (final DebrisRecord record : due) {
            requestCleanup(record, action, gameTick);
        }
    }

    /**
     * Re-sends cleanup for marked bodies not yet reported deleted, with their stored action. The
     * request tick changes only when the service accepts, so after a rejection the record stays
     * due and is tried again on the next tick.
     */
    private void retryRequestedCleanups(final long gameTick) {
        final ArrayList<DebrisRecord> due = new ArrayList<>();
        for (final DebrisRecord record : debrisById.values()) {
            if (!record.cleanupRequested() || bodyTopology.isDeleted(record.bodyId())) {
                continue;
            }
            if (gameTick - record.cleanupRequestedGameTime() >= CLEANUP_RETRY_INTERVAL_TICKS) {
                due.add(record);
            }
        }
        for (final DebrisRecord record : due) {
            requestCleanup(record, record.cleanupActionOrDefault(), gameTick);
        }
    }

    /**
     * Moves marked records whose body the topology index reports as deleted into the tombstones;
     * unmarked deletions are handled by applyTopology.
     */
    private void pruneCompletedCleanupRequests(final long gameTick) {
        final Iterator<Map.Entry<UUID, DebrisRecord>> iterator = debrisById.entrySet().iterator();
        while (iterator.hasNext()) {
            final var entry = iterator.next();
            if (entry.getValue().cleanupRequested() && bodyTopology.isDeleted(entry.getKey())) {
                rememberRemovedDebris(entry.getValue(), gameTick);
                iterator.remove();
            }
        }
    }

    /**
     * Asks the cleanup service to act on a body, preferring the index's current view and falling
     * back to one built from the record. The record is marked, with the action and tick, only when
     * the service accepts.
     */
    private void requestCleanup(
            final DebrisRecord record,
            final SubLevelCleanupAction action,
            final long gameTick
    ) {
        final SableServerBodyTopologyIndex.KnownBody tracked = bodyTopology.findKnown(record.bodyId())
                .orElse(record.trackedFallback());
        if (cleanupService.requestCleanup(tracked, action, gameTick)) {
            debrisById.put(record.bodyId(), record.withCleanupRequest(action, gameTick));
        }
    }

    /**
     * Registers the children of a split debris body as debris too. A child already tracked only
     * picks up the source's pending cleanup, and sources that are not debris are ignored.
     */
    private void applySplit(
            final SableServerBodyTopologyIndex.ResolvedSplit split,
            final long gameTick
    ) {
        if (split.children().isEmpty()) {
            return;
        }
        // The source may already be deleted, so its tombstone is also checked.
        final DebrisRecord source = splitSourceRecord(split.source().bodyId());
        if (source == null) {
            return;
        }
        // Children of a debris body are debris too and inherit its age and pending cleanup.
        for (final SableServerBodyTopologyIndex.KnownBody childBody : split.children()) {
            final UUID childBodyId = childBody.bodyId();
            final DebrisRecord existing = debrisById.get(childBodyId);
            if (existing != null) {
                if (source.cleanupRequested() && !existing.cleanupRequested()) {
                    requestCleanup(existing, source.cleanupActionOrDefault(), gameTick);
                }
                continue;
            }
            // The child takes its pose and chunk from the index and its creation tick from the
            // source.
            final DebrisRecord child = DebrisRecord.from(childBody, source.createdGameTime());
            recentlyRemovedDebrisById.remove(childBodyId);
            debrisById.put(childBodyId, child);
            if (source.cleanupRequested()) {
                requestCleanup(child, source.cleanupActionOrDefault(), gameTick);
            }
        }
    }

    /**
     * Looks up a live record first, then a tombstone, and returns null when the body was never
     * debris or its tombstone expired.
     */
    private @Nullable DebrisRecord splitSourceRecord(final UUID sourceBodyId) {
        final DebrisRecord live = debrisById.get(sourceBodyId);
        if (live != null) {
            return live;
        }
        final RemovedDebrisRecord removed = recentlyRemovedDebrisById.get(sourceBodyId);
        return removed == null ? null : removed.record();
    }

    /**
     * Negative ticks are stored as 0, and the tombstone map is trimmed straight after insertion.
     */
    private void rememberRemovedDebris(final DebrisRecord record, final long gameTick) {
        recentlyRemovedDebrisById.put(record.bodyId(), new RemovedDebrisRecord(record, Math.max(0L, gameTick)));
        trimRecentlyRemovedDebris();
    }

    private void trimRecentlyRemovedDebris() {
        while (recentlyRemovedDebrisById.size() > MAX_RECENTLY_REMOVED_DEBRIS) {
            final UUID oldestBodyId = recentlyRemovedDebrisById.keySet().iterator().next();
            recentlyRemovedDebrisById.remove(oldestBodyId);
        }
    }

    /**
     * Expired ids are collected first, then removed, to avoid changing the map while iterating.
     */
    private void expireRecentlyRemovedDebris(final long gameTick) {
        final ArrayList<UUID> expired = new ArrayList<>();
        for (final var entry : recentlyRemovedDebrisById.entrySet()) {
            if (Math.max(0L, gameTick) - entry.getValue().removedGameTime() > LINEAGE_TOMBSTONE_TTL_TICKS) {
                expired.add(entry.getKey());
            }
        }
        expired.forEach(recentlyRemovedDebrisById::remove);
    }

    /**
     * Maps the configured strategy to a cleanup action; NONE has no action and yields null.
     */
    private static @Nullable SubLevelCleanupAction cleanupAction(final TaovArcadeConfigs.DebrisCleanupStrategy strategy) {
        return switch (strategy) {
            case NONE -> null;
            case DELETE -> SubLevelCleanupAction.DELETE;
            case DISASSEMBLE -> SubLevelCleanupAction.DISASSEMBLE;
        };
    }

    /**
     * Builds the placement for a fragment. The member nearest the center of mass becomes the local
     * origin, so block offsets are relative to it; example: anchor (10, 64, 3) and member (11, 64,
     * 3) give offset (1, 0, 0).
     */
    private static PendingFragmentAssembly createAssembly(final ServerLevel level, final DebrisFrame frame, final Fragment fragment) {
        final Sample anchor = closestSample(fragment.centerOfMassWorld(), fragment.members());
        final BlockPos anchorPos = anchor.pos();
        final List<SableSubLevelBlockPlacer.BlockPayload> blocks = fragment.members().stream()
                .map(sample -> new SableSubLevelBlockPlacer.BlockPayload(relative(sample.pos(), anchorPos), sample.state()))
                .toList();
        return new PendingFragmentAssembly(
                level.dimension(),
                frame.debrisPose(anchorPos),
                blocks,
                fragment.impulseWorld(),
                fragment.applicationPointWorld()
        );
    }

    /**
     * Applies the inverse rotation of the body's orientation, the conjugate of the unit
     * quaternion; no translation is applied because the input is a direction.
     */
    private static Vector3d worldToLocal(final ServerSubLevel subLevel, final Vector3d vectorWorld) {
        return new Quaterniond(subLevel.logicalPose().orientation()).conjugate().transform(vectorWorld, new Vector3d());
    }

    /**
     * Linear scan on squared distance; callers pass non-empty member lists, and ties keep the
     * earlier sample.
     */
    private static Sample closestSample(final Vector3d point, final List<Sample> samples) {
        Sample best = samples.get(0);
        double bestDistance = Double.POSITIVE_INFINITY;
        for (final Sample sample : samples) {
            final double dx = sample.worldCenter().x - point.x;
            final double dy = sample.worldCenter().y - point.y;
            final double dz = sample.worldCenter().z - point.z;
            final double distance = dx * dx + dy * dy + dz * dz;
            if (distance < bestDistance) {
                best = sample;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static BlockPos relative(final BlockPos pos, final BlockPos anchor) {
        return new BlockPos(
                pos.getX() - anchor.getX(),
                pos.getY() - anchor.getY(),
                pos.getZ() - anchor.getZ()
        );
    }

    /**
     * Counts the six face neighbors missing from the set, giving 0 for a fully covered block and 6
     * for an isolated one.
     */
    private static int exposedFaces(final BlockPos pos, final Set<BlockPos> occupied) {
        int exposed = 0;
        for (final Direction direction : Direction.values()) {
            if (!occupied.contains(pos.relative(direction))) {
                exposed++;
            }
        }
        return exposed;
    }

    /**
     * Fraction of the bounding box the members fill. Example: 8 blocks in a 2x2x2 box give 1.0,
     * and an L of 3 blocks in a 2x2x1 box gives 0.75.
     */
    private static double compactness(final List<Sample> samples) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (final Sample sample : samples) {
            final BlockPos pos = sample.pos();
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        // Casting the first factor makes the whole product double, so large boxes cannot overflow
        // int.
        final double volume = (double) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        return clamp(samples.size() / Math.max(1.0D, volume), 0.05D, 1.0D);
    }

    /**
     * Distance from the center of mass to the farthest member block center, used to size the spin
     * lever.
     */
    private static double fragmentRadius(final List<Sample> members, final Vector3d centerOfMass) {
        double radius = 0.0D;
        for (final Sample sample : members) {
            radius = Math.max(radius, sample.worldCenter().distance(centerOfMass));
        }
        return radius;
    }

    /**
     * Normalizes a random point in the cube [-1, 1)^3; a near-zero point falls back to straight
     * up.
     */
    private static Vector3d randomUnit(final Random random) {
        final Vector3d vector = new Vector3d(
                randomRange(random, -1.0D, 1.0D),
                randomRange(random, -1.0D, 1.0D),
                randomRange(random, -1.0D, 1.0D)
        );
        if (vector.lengthSquared() < 1.0E-8D) {
            return new Vector3d(0.0D, 1.0D, 0.0D);
        }
        return vector.normalize();
    }

    /**
     * Removes the normal's component from a random vector, which expects a unit normal, and falls
     * back to fixed tangents when the result is too short.
     */
    private static Vector3d randomPerpendicular(final Vector3d normal, final Random random) {
        final Vector3d tangent = randomUnit(random);
        tangent.fma(-tangent.dot(normal), normal);
        if (tangent.lengthSquared() < 1.0E-8D) {
            tangent.set(normal.y, -normal.x, 0.0D);
        }
        if (tangent.lengthSquared() < 1.0E-8D) {
            tangent.set(1.0D, 0.0D, 0.0D);
        }
        return tangent.normalize();
    }

    /**
     * A missing, non-finite or non-positive mass counts as 1.
     */
    private static double mass(final OptionalDouble optional) {
        final double mass = optional.orElse(1.0D);
        return Double.isFinite(mass) && mass > 0.0D ? mass : 1.0D;
    }

    /**
     * Uniform in [min, max).
     */
    private static double randomRange(final Random random, final double min, final double max) {
        return min + random.nextDouble() * (max - min);
    }

    private static double lerp(final double from, final double to, final double amount) {
        return from + (to - from) * amount;
    }

    /**
     * Cubic smoothstep; example: edges 0.05 and 0.90 with value 0.475 give t 0.5 and result 0.5.
     */
    private static double smoothStep(final double edge0, final double edge1, final double value) {
        final double t = clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * A NaN value passes through unchanged, because both comparisons fail.
     */
    private static double clamp(final double value, final double min, final double max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    private static int clampInt(final int value, final int min, final int max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    /**
     * Hashes game time, blast center, radius and affected count, so the same explosion in the same
     * tick always fragments the same way.
     */
    private static long seed(final ModifiedExplosionEvent event) {
        final Vec3 center = event.center();
        long result = event.level().getGameTime();
        result = 31L * result + Double.doubleToLongBits(center.x);
        result = 31L * result + Double.doubleToLongBits(center.y);
        result = 31L * result + Double.doubleToLongBits(center.z);
        result = 31L * result + Float.floatToIntBits(event.radius());
        result = 31L * result + event.affectedPositions().size();
        return result;
    }

    /**
     * Summary counts returned by status.
     */
    public record DebrisStatus(
            int total,
            int cleanupRequested,
            int pendingSplitSources,
            int pendingSplitChildren
    ) {
    }

    /**
     * Read-only view of one debris record for callers outside this service.
     */
    public record DebrisInfo(
            UUID bodyId,
            ResourceKey<Level> level,
            WorldPose initialPose,
            ChunkPos chunk,
            long createdGameTime,
            boolean cleanupRequested,
            @Nullable SubLevelCleanupAction cleanupAction
    ) {
        private static DebrisInfo from(final DebrisRecord record) {
            return new DebrisInfo(
                    record.bodyId(),
                    record.level(),
                    record.initialPose(),
                    record.chunk(),
                    record.createdGameTime(),
                    record.cleanupRequested(),
                    record.cleanupAction()
            );
        }

        @Nullable
        public SubLevelCleanupAction cleanupAction() {
            return cleanupAction;
        }
    }

    /**
     * Config values sanitized once per explosion: caps are at least 0, the minimum fragment size
     * at least 1, and the maximum at least the minimum. Targets are clamped into that range,
     * targetBlocksPerFragment is at least 1, variance lies in [0, 2], speeds are non-negative, and
     * non-finite values fall back to the lower bound or zero.
     */
    private record DebrisTuning(
            int maxBlocksPerExplosion,
            int maxFragmentsPerExplosion,
            int minFragmentBlocks,
            int maxFragmentBlocks,
            double lowDamageTargetFragmentBlocks,
            double highDamageTargetFragmentBlocks,
            double targetBlocksPerFragment,
            double fragmentSizeVariance,
            double speedScale,
            double minDebrisSpeed,
            double upwardBias
    ) {
        private static DebrisTuning from(final TaovArcadeConfigs.ExplosionDebris config) {
            final int maxBlocks = Math.max(0, config.maxBlocksPerExplosion());
            final int maxFragments = Math.max(0, config.maxFragmentsPerExplosion());
            final int minBlocks = Math.max(1, config.minFragmentBlocks());
            final int maxFragmentBlocks = Math.max(minBlocks, config.maxFragmentBlocks());
            return new DebrisTuning(
                    maxBlocks,
                    maxFragments,
                    minBlocks,
                    maxFragmentBlocks,
                    finiteClamp(config.lowDamageTargetFragmentBlocks(), minBlocks, maxFragmentBlocks),
                    finiteClamp(config.highDamageTargetFragmentBlocks(), minBlocks, maxFragmentBlocks),
                    finiteAtLeast(config.targetBlocksPerFragment(), 1.0D),
                    finiteClamp(config.fragmentSizeVariance(), 0.0D, 2.0D),
                    finiteAtLeast(config.speedScale(), 0.0D),
                    finiteAtLeast(config.minDebrisSpeed(), 0.0D),
                    finiteOr(config.upwardBias(), 0.0D)
            );
        }

        private boolean disabled() {
            return maxBlocksPerExplosion <= 0 || maxFragmentsPerExplosion <= 0;
        }

        /**
         * A non-finite value becomes min before clamping.
         */
        private static double finiteClamp(final double value, final double min, final double max) {
            return ShaolibExplosionDebrisService.clamp(finiteOr(value, min), min, max);
        }

        private static double finiteAtLeast(final double value, final double min) {
            final double finiteValue = finiteOr(value, min);
            return finiteValue < min ? min : finiteValue;
        }

        private static double finiteOr(final double value, final double fallback) {
            return Double.isFinite(value) ? value : fallback;
        }
    }

    private record DebrisGroupKey(Optional<UUID> bodyId) {
        private DebrisGroupKey {
            bodyId = Objects.requireNonNull(bodyId, "bodyId");
        }
    }

    /**
     * Frame that maps block coordinates of a snapshot's level or body to world space; the pose is
     * copied on construction.
     */
    private record DebrisFrame(Pose3d pose) {
        private DebrisFrame {
            pose = new Pose3d(Objects.requireNonNull(pose, "initialPose"));
        }

        /**
         * An absent body id means the main world and gives a default pose. A body id resolves only
         * to a sub-level that exists, is not removed and belongs to this level.
         */
        private static Optional<DebrisFrame> resolve(
                final ServerLevel level,
                final @Nullable ServerSubLevelContainer container,
                final Optional<UUID> bodyId
        ) {
            if (bodyId.isEmpty()) {
                return Optional.of(new DebrisFrame(new Pose3d()));
            }
            if (container == null) {
                return Optional.empty();
            }
            final SubLevel subLevel = container.getSubLevel(bodyId.get());
            if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
                return Optional.empty();
            }
            if (serverSubLevel.getLevel() != level) {
                return Optional.empty();
            }
            return Optional.of(new DebrisFrame(serverSubLevel.logicalPose()));
        }

        /**
         * Transforms the block's center, not its corner, into world space.
         */
        private Vector3d worldCenter(final BlockPos pos) {
            final Vector3d center = new Vector3d(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
            return pose.transformPosition(center);
        }

        /**
         * Chooses the debris position so the center of local block (0, 0, 0), rotated and scaled
         * like the source frame, lands on the anchor's world center. For a frame with zero
         * position, no rotation and unit scale, anchor (10, 64, 3) gives position (10, 64, 3).
         */
        private Pose3d debrisPose(final BlockPos anchorPos) {
            final Vector3d anchorWorldCenter = worldCenter(anchorPos);
            final Vector3d localAnchorCenter = new Vector3d(0.5D, 0.5D, 0.5D).mul(pose.scale());
            final Vector3d position = new Quaterniond(pose.orientation())
                    .transform(localAnchorCenter)
                    .negate()
                    .add(anchorWorldCenter);
            final Pose3d debrisPose = new Pose3d();
            debrisPose.position().set(position);
            debrisPose.orientation().set(pose.orientation());
            debrisPose.scale().set(pose.scale());
            debrisPose.rotationPoint().zero();
            return debrisPose;
        }
    }

    /**
     * One breakable block with its world center, mass, blast falloff and damage in [0, 1], exposed
     * faces and strength; position and center are copied.
     */
    private record Sample(
            BlockPos pos,
            BlockState state,
            Vector3d worldCenter,
            double mass,
            double falloff,
            double damage,
            int exposedFaces,
            double strength
    ) {
        private Sample {
            pos = pos.immutable();
            worldCenter = new Vector3d(worldCenter);
        }
    }

    /**
     * Frontier candidate with the weight of the bond that reached it.
     */
    private record FrontierEntry(Sample sample, double weight) {
    }

    private record ScoredFragment(Fragment fragment, double score) {
    }

    /**
     * A chosen piece of blocks with launch data in world space; lists and vectors are copied so
     * fragments share no mutable state.
     */
    private record Fragment(
            List<Sample> members,
            double mass,
            double averageFalloff,
            double averageDamage,
            double compactness,
            Vector3d centerOfMassWorld,
            Vector3d impulseWorld,
            Vector3d applicationPointWorld,
            double score
    ) {
        private Fragment {
            members = List.copyOf(members);
            centerOfMassWorld = new Vector3d(centerOfMassWorld);
            impulseWorld = new Vector3d(impulseWorld);
            applicationPointWorld = new Vector3d(applicationPointWorld);
        }
    }

    /**
     * Everything needed to place one fragment on a later tick; all inputs are copied.
     */
    private record PendingFragmentAssembly(
            ResourceKey<Level> level,
            Pose3d pose,
            List<SableSubLevelBlockPlacer.BlockPayload> blocks,
            Vector3d impulseWorld,
            Vector3d pointWorld
    ) {
        private PendingFragmentAssembly {
            pose = new Pose3d(pose);
            blocks = List.copyOf(blocks);
            impulseWorld = new Vector3d(impulseWorld);
            pointWorld = new Vector3d(pointWorld);
        }
    }

    /**
     * Tombstone for removed debris, with the removal tick clamped to at least 0.
     */
    private record RemovedDebrisRecord(
            DebrisRecord record,
            long removedGameTime
    ) {
        private RemovedDebrisRecord {
            Objects.requireNonNull(record, "record");
            removedGameTime = Math.max(0L, removedGameTime);
        }
    }

    /**
     * Immutable record of one debris body; cleanup state changes by replacing the record.
     * initialPose holds only the dimension name and position, not the orientation.
     */
    private record DebrisRecord(
            UUID bodyId,
            ResourceKey<Level> level,
            WorldPose initialPose,
            ChunkPos chunk,
            long createdGameTime,
            boolean cleanupRequested,
            @Nullable SubLevelCleanupAction cleanupAction,
            long cleanupRequestedGameTime
    ) {
        private DebrisRecord {
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(initialPose, "initialPose");
            Objects.requireNonNull(chunk, "chunk");
            createdGameTime = Math.max(0L, createdGameTime);
            cleanupRequestedGameTime = Math.max(0L, cleanupRequestedGameTime);
        }

        /**
         * Builds a fresh record from a placed body, using its current pose for position and chunk
         * and no cleanup request.
         */
        private static DebrisRecord from(final ServerSubLevel subLevel, final long gameTick) {
            final Pose3d pose = subLevel.logicalPose();
            final WorldPose worldPose = new WorldPose(
                    subLevel.getLevel().dimension().location().toString(),
                    pose.position().x,
                    pose.position().y,
                    pose.position().z
            );
            return new DebrisRecord(
                    subLevel.getUniqueId(),
                    subLevel.getLevel().dimension(),
                    worldPose,
                    new ChunkPos(BlockPos.containing(worldPose.x(), worldPose.y(), worldPose.z())),
                    gameTick,
                    false,
                    null,
                    0L
            );
        }

        /**
         * Builds a record for a split child from the index's view, with the given creation tick.
         */
        private static DebrisRecord from(final SableServerBodyTopologyIndex.KnownBody tracked, final long createdGameTime) {
            return new DebrisRecord(
                    tracked.bodyId(),
                    tracked.level(),
                    tracked.lastKnownPose(),
                    tracked.lastKnownChunk(),
                    createdGameTime,
                    false,
                    null,
                    0L
            );
        }

        private SableServerBodyTopologyIndex.KnownBody trackedFallback() {
            return new SableServerBodyTopologyIndex.KnownBody(
                    bodyId,
                    level,
                    BodyLifecycle.LOADED,
                    initialPose,
                    chunk,
                    SableServerBodyTopologyIndex.BodyOrigin.INHERITED,
                    createdGameTime
            );
        }

        /**
         * Copies the record under another id with cleanup state reset.
         */
        private DebrisRecord withBodyId(final UUID bodyId) {
            return new DebrisRecord(
                    bodyId,
                    level,
                    initialPose,
                    chunk,
                    createdGameTime,
                    false,
                    null,
                    0L
            );
        }

        /**
         * Marks the record as having an accepted cleanup request with the given action at a
         * non-negative tick.
         */
        private DebrisRecord withCleanupRequest(final SubLevelCleanupAction cleanupAction, final long gameTick) {
            return new DebrisRecord(
                    bodyId,
                    level,
                    initialPose,
                    chunk,
                    createdGameTime,
                    true,
                    cleanupAction,
                    Math.max(0L, gameTick)
            );
        }

        /**
         * Records without a stored action are treated as deletion.
         */
        private SubLevelCleanupAction cleanupActionOrDefault() {
            return cleanupAction == null ? SubLevelCleanupAction.DELETE : cleanupAction;
        }

        @Nullable
        public SubLevelCleanupAction cleanupAction() {
            return cleanupAction;
        }
    }

    /**
     * Queued impulse identified by level and body id, not by object; attempts counts queued
     * retries and starts at 0.
     */
    private record PendingImpulse(
            ResourceKey<Level> level,
            UUID bodyId,
            Vector3d impulseWorld,
            Vector3d pointWorld,
            int attempts
    ) {
        private PendingImpulse {
            impulseWorld = new Vector3d(impulseWorld);
            pointWorld = new Vector3d(pointWorld);
        }
    }
}
