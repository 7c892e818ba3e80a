/*
 * Runs server-side targeting for a director block mounted on a physics body. Each tick it casts a
 * ray along the block's facing against the bounding boxes of body clusters, checks terrain line of
 * sight to the nearest hit, and raises or decays a lock quality kept in [0,1]. A lost target is
 * held for a grace period before the track is dropped. The tracked position carries random noise
 * that shrinks as lock quality rises. Results are written into synced state keys for the HUD, and
 * guided munitions read them through currentGuidance.
 */
package com.brabefen.taov.weapons.content.hellfire;

import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.taov.core.physics.cluster.BodyClusterSnapshot;
import com.brabefen.taov.core.physics.cluster.ServerBodyClusterCache;
import com.brabefen.taov.core.targetingactivity.TargetingActivityEvent;
import com.brabefen.taov.core.targetingactivity.TargetingSeverity;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.server.WeaponHudService;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.guided.GuidedTargetSample;
import com.brabefen.taov.weapons.infrastructure.shaolib.ShaolibRaycastPrefetchThrottle;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;
import com.brabefen.taov.weapons.weaponhud.event.HellfireLockChangedHudEvent;

import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBdc;

public class HellFireDirectorBlockEntity extends OnPhysicsBodyBlockEntity implements WeaponHudBindable {
    /**
     * Widest allowed off-axis angle for building lock, reached only at short range; updateLock
     * narrows it toward MIN_TRACK_ANGLE as distance grows.
     */
    private static final double ACQUIRE_CONE_ANGLE = Math.toRadians(16.0);
    private static final double KEEP_CONE_ANGLE = Math.toRadians(24.0);
    private static final double MIN_TRACK_ANGLE = Math.toRadians(5.0);
    /**
     * Ray length passed to clipAabb, so cluster boxes farther than this are never hit.
     */
    private static final double CLIP_RANGE = 4800.0;
    /**
     * Reset to this on every tick with a candidate; the track survives this many consecutive
     * misses.
     */
    private static final int TRACK_GRACE_TICKS = 100;
    /**
     * Per-tick lock loss once the track is dropped; updateTrack halves it while grace ticks
     * remain.
     */
    private static final double LOCK_DECAY_WHEN_LOST = 0.02;
    /**
     * Enter and exit thresholds differ, giving hysteresis so the HUD lock flag does not flicker
     * around a single value.
     */
    private static final double LOCK_ENTER_QUALITY = 0.95;
    private static final double LOCK_EXIT_QUALITY = 0.9;
    /**
     * Factor of 1/20 used in currentGuidance to turn the cluster velocity into a per-tick step,
     * e.g. 40 becomes 2.0.
     */
    private static final double SECONDS_TO_TICKS = 0.05; // 20 Ticks per second

    /**
     * Runtime keys synced to the render side and bound to this entity's fields in defineBodyState.
     */
    public static final StateKey<Boolean> HUD_TARGET_VALID = StateKey.bool(TaovWeapons.id("hellfire_director/hud_target_valid"), false);
    public static final StateKey<Double> HUD_TARGET_X = StateKey.doubleKey(TaovWeapons.id("hellfire_director/hud_target_x"), 0.0);
    public static final StateKey<Double> HUD_TARGET_Y = StateKey.doubleKey(TaovWeapons.id("hellfire_director/hud_target_y"), 0.0);
    public static final StateKey<Double> HUD_TARGET_Z = StateKey.doubleKey(TaovWeapons.id("hellfire_director/hud_target_z"), 0.0);
    public static final StateKey<Double> HUD_LOCK_QUALITY = StateKey.doubleKey(TaovWeapons.id("hellfire_director/hud_lock_quality"), 0.0);
    public static final StateKey<Boolean> HUD_LOCKED = StateKey.bool(TaovWeapons.id("hellfire_director/hud_locked"), false);
    /**
     * Seat binding is the only persistent key, so it survives saving while lock state restarts
     * from defaults.
     */
    public static final StateKey<WeaponHudBinding> HUD_SEAT = WeaponHudStateKeys.binding(TaovWeapons.id("hellfire_director/hud_seat"));

    /**
     * Representative body of the tracked cluster; null means nothing is tracked.
     */
    @Nullable
    private BodyId trackedBody;
    /**
     * Remembered cluster members, used to find the cluster again if the representative body is no
     * longer in the snapshot.
     */
    private Set<BodyId> trackedClusterBodies = Set.of();
    private Vec3 trackedPosition = Vec3.ZERO;
    private Vec3 trackedVelocity = Vec3.ZERO;
    private double lockQuality;
    private int graceTicks;
    private boolean hudTargetValid;
    private boolean hudLocked;
    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;
    /**
     * Unit noise direction, rotated a little on each noisy sample so the offset drifts instead of
     * jumping.
     */
    private final Vector3d noiseVec = new Vector3d(1.0, 0.0, 0.0);

    private final Random random = new Random();

    public HellFireDirectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public HellFireDirectorBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.HELLFIRE_DIRECTOR.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Hellfire Director";
    }

    @Override
    protected void defineBodyState(@NotNull StateSchema.Builder builder) {
        // Each binding pairs a getter with an apply setter; setWeaponHudBinding relies on
        // state().set reaching applyHudBinding, since hudBinding is assigned nowhere else.
        builder.field(HUD_TARGET_VALID).runtime().sync(SyncTarget.RENDER).bind(this::hudTargetValid, this::applyHudTargetValid);
        builder.field(HUD_TARGET_X).runtime().sync(SyncTarget.RENDER).bind(() -> trackedPosition.x, this::applyHudTargetX);
        builder.field(HUD_TARGET_Y).runtime().sync(SyncTarget.RENDER).bind(() -> trackedPosition.y, this::applyHudTargetY);
        builder.field(HUD_TARGET_Z).runtime().sync(SyncTarget.RENDER).bind(() -> trackedPosition.z, this::applyHudTargetZ);
        builder.field(HUD_LOCK_QUALITY).runtime().sync(SyncTarget.RENDER).bind(this::lockQuality, this::applyHudLockQuality);
        builder.field(HUD_LOCKED).runtime().sync(SyncTarget.RENDER).bind(this::hudLocked, this::applyHudLocked);
        builder.field(HUD_SEAT).persistent().bind(() -> hudBinding, this::applyHudBinding);
    }

    @Override
    protected void serverTick() {
        // Targeting runs only on the server.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Order matters: the track is updated first, so the scan event and HUD state below see
        // this tick's target.
        updateTrack(serverLevel);
        publishScanActivity(serverLevel);
        ShaolibRaycastPrefetchThrottle.flush(serverLevel);
        updateHudState();
    }

    @Override
    protected void serverLazyTick() {
        // Republishes the HUD lease periodically.
        publishWeaponHudLease();
    }

    @Override
    public void destroy() {
        // The HUD lease is withdrawn before the base class tears down the entity.
        withdrawWeaponHudLease();
        super.destroy();
    }

    public @NotNull GuidedTargetSample currentGuidance(@NotNull Vec3 origin, @NotNull Vec3 fallbackDirection) {
        // With no target, or with lock fully decayed, munitions get the caller's fallback
        // direction.
        if (trackedBody == null || lockQuality <= 0.0) {
            return GuidedTargetSample.fallback(origin, fallbackDirection);
        }
        // Confidence maps lock quality from 0..1 onto 0.35..1.0; lock 0.5 gives 0.675.
        return GuidedTargetSample.target(origin, trackedPosition, trackedVelocity.scale(SECONDS_TO_TICKS), (float) (0.35 + (lockQuality * 0.65)));
    }

    public double lockQuality() {
        return lockQuality;
    }

    public boolean hudTargetValid() {
        return hudTargetValid;
    }

    public boolean hudLocked() {
        return hudLocked;
    }

    public @NotNull Vec3 trackedPosition() {
        return trackedPosition;
    }

    @Override
    public @NotNull WeaponHudBinding weaponHudBinding() {
        return hudBinding;
    }

    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        // An empty seat set withdraws the lease; any seats publish it right away instead of
        // waiting for the lazy tick.
        state().set(HUD_SEAT, binding);
        if (binding.seats().isEmpty()) {
            withdrawWeaponHudLease();
        } else {
            publishWeaponHudLease();
        }
    }

    public @NotNull Optional<BodyId> trackedBody() {
        return Optional.ofNullable(trackedBody);
    }

    public @NotNull BodyId targetingSourceBodyId() {
        return physicsBodyOrGroundId();
    }

    public @NotNull Vec3 targetingSourcePosition() {
        return toVec3(position());
    }

    private void publishScanActivity(@NotNull ServerLevel serverLevel) {
        // Scan events are posted only while some body is tracked.
        if (trackedBody == null) {
            return;
        }
        NeoForge.EVENT_BUS.post(new TargetingActivityEvent(
                serverLevel,
                targetingSourcePosition(),
                HellfireTargetingActivity.SOURCE_TYPE,
                TargetingSeverity.SCAN,
                trackedBody,
                targetingSourceBodyId()
        ));
    }

    private void updateTrack(@NotNull ServerLevel serverLevel) {
        // Three outcomes: a fresh candidate refreshes the track; a miss within grace keeps the old
        // track with slower decay; otherwise the track is cleared.
        Optional<Candidate> candidate = pickTrackCandidate(serverLevel);
        if (candidate.isPresent()) {
            applyCandidate(candidate.orElseThrow());
            return;
        }

        // Grace decay is 0.01 per tick, so a full lock of 1.0 reaches 0.0 exactly when the 100
        // grace ticks run out.
        if (trackedBody != null && graceTicks > 0) {
            graceTicks--;
            refreshTrackedCluster(serverLevel);
            decayLock(LOCK_DECAY_WHEN_LOST * 0.5);
            return;
        }

        // trackedPosition is left as it was; only the body, cluster and velocity are cleared.
        trackedBody = null;
        trackedClusterBodies = Set.of();
        trackedVelocity = Vec3.ZERO;
        decayLock(LOCK_DECAY_WHEN_LOST);
    }

    private @NotNull Optional<Candidate> pickTrackCandidate(@NotNull ServerLevel serverLevel) {
        Vec3 from = toVec3(position());
        // A degenerate facing falls back to +Z so the ray always has a direction.
        Vec3 forward = safeDirection(toVec3(front()), new Vec3(0.0, 0.0, 1.0));
        BodyId selfBody = physicsBodyOrGroundId();
        BodyClusterSnapshot snapshot = ServerBodyClusterCache.snapshot(serverLevel);

        // The director's own cluster is excluded so the ray cannot hit the body carrying it; on
        // ground the set is empty.
        Set<BodyId> selfCluster = selfCluster(serverLevel, selfBody, snapshot);
        // Only the nearest box hit is considered, so a closer cluster hides any behind it, and
        // terrain is then checked only toward that hit point.
        Optional<BodyAabbHit> maybeBodyHit = firstBodyAabbHit(snapshot, from, forward, selfCluster);
        if (maybeBodyHit.isEmpty()) {
            return Optional.empty();
        }
        BodyAabbHit bodyHit = maybeBodyHit.orElseThrow();

        HellfireTerrainVisibility.VisibilityResult visibility = HellfireTerrainVisibility.check(
                serverLevel,
                from,
                bodyHit.hitPoint()
        );
        if (!visibility.clear()) {
            return Optional.empty();
        }

        Vec3 toTarget = bodyHit.hitPoint().subtract(from);
        double distance = toTarget.length();
        // The near bound also rejects the distance 0 that clipAabb returns when the ray starts
        // inside a box.
        if (!Double.isFinite(distance) || distance > CLIP_RANGE + 100.0 || distance < 0.001) {
            return Optional.empty();
        }
        // The angle in radians drives how fast lock builds in updateLock.
        double angle = angleBetween(toTarget, forward);
        return Optional.of(new Candidate(bodyHit.cluster(), bodyHit.hitPoint(), angle, distance));
    }

    private @NotNull Optional<BodyAabbHit> firstBodyAabbHit(
            @NotNull BodyClusterSnapshot snapshot,
            @NotNull Vec3 from,
            @NotNull Vec3 forward,
            @NotNull Set<BodyId> selfCluster
    ) {
        BodyAabbHit best = null;
        for (BodyClusterSnapshot.ClusterView cluster : snapshot.clusters()) {
            // Skips any cluster that shares a body with the director's own cluster.
            if (cluster.intersects(selfCluster)) {
                continue;
            }
            Optional<RayAabbHit> maybeHit = clipAabb(from, forward, CLIP_RANGE, cluster.bounds());
            if (maybeHit.isEmpty()) {
                continue;
            }
            RayAabbHit hit = maybeHit.orElseThrow();
            // Keeps the smallest entry distance across all clusters.
            if (best == null || hit.distance() < best.distance()) {
                best = new BodyAabbHit(cluster, hit.point(), hit.distance());
            }
        }
        return Optional.ofNullable(best);
    }

    private void applyCandidate(@NotNull Candidate candidate) {
        // A switch means there was no track, or the new cluster does not contain the old
        // representative.
        boolean switched = trackedBody == null || !candidate.cluster().contains(trackedBody);

        trackedBody = candidate.cluster().representative();
        trackedClusterBodies = candidate.cluster().bodies();
        trackedVelocity = candidate.cluster().velocity();
        // Any sighting restores the full grace period.
        graceTicks = TRACK_GRACE_TICKS;

        if (switched) {
            // Switching targets caps lock at 0.25, so a lock of 0.95 drops to 0.25 and must
            // rebuild.
            lockQuality = Math.min(lockQuality, 0.25);
        }
        updateLock(candidate.position(), candidate.angle(), candidate.distance());
    }

    private void refreshTrackedCluster(@NotNull ServerLevel serverLevel) {
        if (trackedBody == null) {
            return;
        }
        BodyClusterSnapshot snapshot = ServerBodyClusterCache.snapshot(serverLevel);
        // Looks the cluster up by representative first, then by any remembered member, since
        // clusters can merge or split between snapshots.
        Optional<BodyClusterSnapshot.ClusterView> maybeCluster = snapshot.clusterOf(trackedBody)
                .or(() -> trackedClusterBodies.stream()
                        .map(snapshot::clusterOf)
                        .filter(Optional::isPresent)
                        .map(Optional::orElseThrow)
                        .findFirst());
        // If no remembered body is in any cluster, the track ends immediately, before grace runs
        // out.
        if (maybeCluster.isEmpty()) {
            trackedBody = null;
            trackedClusterBodies = Set.of();
            return;
        }
        BodyClusterSnapshot.ClusterView cluster = maybeCluster.orElseThrow();
        trackedBody = cluster.representative();
        trackedClusterBodies = cluster.bodies();
        // The last known position is pulled into the current cluster bounds, or to its center if
        // clamping gives a non-finite value, then noise is added again.
        trackedPosition = noisyPosition(clampToAabb(trackedPosition, cluster.bounds(), cluster.center()));
        trackedVelocity = cluster.velocity();
    }

    private void updateLock(@NotNull Vec3 target, double angle, double distance) {
        Vec3 forward = safeDirection(toVec3(front()), new Vec3(0.0, 0.0, 1.0));
        // distFactor is 1 at distance 0 and halves at 120 blocks; at 120 blocks the allowed angle
        // is 5 + (16 − 5) × 0.5 = 10.5 degrees.
        double distFactor = Mth.clamp(120.0 / (distance + 120.0), 0.0, 1.0);
        double allowedAngle = Math.max(MIN_TRACK_ANGLE, MIN_TRACK_ANGLE + (ACQUIRE_CONE_ANGLE - MIN_TRACK_ANGLE) * distFactor);
        double normalizedAngle = angle / allowedAngle;

        double rate;
        // Inside the allowed cone lock grows 0.01 to 0.03 per tick, fastest dead center; from 0 at
        // 0.03 per tick it passes 0.95 in 32 ticks.
        if (normalizedAngle <= 1.0) {
            double centered = 1.0 - Mth.clamp(normalizedAngle, 0.0, 1.0);
            rate = 0.01 + (centered * centered * 0.02);
        } else if (normalizedAngle <= 1.5) {
            double spill = Mth.clamp((normalizedAngle - 1.0) / 0.5, 0.0, 1.0);
            rate = -(0.005 + (spill * 0.01));
        } else {
            rate = -0.025;
        }

        if (forward.lengthSqr() <= 0.0) {
            rate = Math.min(rate, 0.0);
        }

        // Lock is clamped to [0,1] and a new noisy position is sampled on every update.
        lockQuality = Mth.clamp(lockQuality + rate, 0.0, 1.0);
        trackedPosition = noisyPosition(target);
    }

    private @NotNull Vec3 noisyPosition(@NotNull Vec3 target) {
        // Offset radius is (1 − lock)^1.5 × 40 blocks: lock 0 gives 40, lock 0.75 gives 5, lock 1
        // gives 0.
        double inaccuracy = Math.pow(Math.abs(1 - lockQuality), 1.5) * 40;
        rotateNoise();
        return target.add(
                noiseVec.x() * inaccuracy,
                noiseVec.y() * inaccuracy,
                noiseVec.z() * inaccuracy
        );
    }

    private void rotateNoise() {
        // A random axis is drawn from the cube [-1,1]^3.
        double axisX = random.nextDouble() * 2.0 - 1.0;
        double axisY = random.nextDouble() * 2.0 - 1.0;
        double axisZ = random.nextDouble() * 2.0 - 1.0;
        double lenSqr = axisX * axisX + axisY * axisY + axisZ * axisZ;
        // Guards against normalizing a near-zero axis by forcing a nonzero Y component.
        if (lenSqr < 1.0e-8) {
            axisY = 1.0;
        }
        double invLen = 1.0 / Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);

        // A 0.1 radian turn about the unit axis, renormalized so rounding error cannot change the
        // noise length.
        noiseVec
                .rotateAxis(0.1, axisX * invLen, axisY * invLen, axisZ * invLen)
                .normalize();
    }

    private void decayLock(double amount) {
        lockQuality = Mth.clamp(lockQuality - amount, 0.0, 1.0);
    }

    private void updateHudState() {
        // A HUD target needs both a tracked body and a positive lock.
        boolean nextValid = trackedBody != null && lockQuality > 0.0;
        // Once locked, the flag holds until quality drops below 0.9; while unlocked it needs 0.95
        // to set.
        boolean nextLocked = hudLocked
                ? lockQuality >= LOCK_EXIT_QUALITY && nextValid
                : lockQuality >= LOCK_ENTER_QUALITY && nextValid;
        // Compared against the previous flag before the state write below replaces it.
        boolean lockChanged = hudLocked != nextLocked;

        state().set(HUD_TARGET_VALID, nextValid);
        state().set(HUD_TARGET_X, trackedPosition.x);
        state().set(HUD_TARGET_Y, trackedPosition.y);
        state().set(HUD_TARGET_Z, trackedPosition.z);
        state().set(HUD_LOCK_QUALITY, lockQuality);
        state().set(HUD_LOCKED, nextLocked);

        if (lockChanged) {
            // The lock event fires only on a transition, not on every tick.
            WeaponHudService.emit(this, new HellfireLockChangedHudEvent(nextLocked));
        }
    }

    private void applyHudTargetValid(boolean value) {
        hudTargetValid = value;
    }

    private void applyHudTargetX(double value) {
        // Non-finite incoming coordinates are replaced by 0 so trackedPosition stays finite.
        trackedPosition = new Vec3(finiteOr(value, 0.0), trackedPosition.y, trackedPosition.z);
    }

    private void applyHudTargetY(double value) {
        trackedPosition = new Vec3(trackedPosition.x, finiteOr(value, 0.0), trackedPosition.z);
    }

    private void applyHudTargetZ(double value) {
        trackedPosition = new Vec3(trackedPosition.x, trackedPosition.y, finiteOr(value, 0.0));
    }

    private void applyHudLockQuality(double value) {
        // Incoming lock quality is forced finite and into [0,1].
        lockQuality = Mth.clamp(finiteOr(value, 0.0), 0.0, 1.0);
    }

    private void applyHudLocked(boolean value) {
        hudLocked = value;
    }

    private void applyHudBinding(@NotNull WeaponHudBinding binding) {
        hudBinding = binding;
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Returns radians in [0, π]; a zero-length input is treated as +Z.
     */
    private static double angleBetween(@NotNull Vec3 a, @NotNull Vec3 b) {
        Vec3 safeA = safeDirection(a, Vec3.ZERO);
        Vec3 safeB = safeDirection(b, Vec3.ZERO);
        return Math.acos(Mth.clamp(safeA.dot(safeB), -1.0, 1.0));
    }

    /**
     * The squared-length threshold 1e-8 corresponds to a length of 1e-4.
     */
    private static @NotNull Vec3 safeDirection(@NotNull Vec3 direction, @NotNull Vec3 fallback) {
        if (direction.lengthSqr() < 1.0e-8) {
            return fallback.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : fallback.normalize();
        }
        return direction.normalize();
    }

    private static @NotNull Vec3 toVec3(@NotNull Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    private static @NotNull Set<BodyId> selfCluster(
            @NotNull ServerLevel level,
            @NotNull BodyId selfBody,
            @NotNull BodyClusterSnapshot snapshot
    ) {
        // The ground has no cluster to exclude.
        if (selfBody.isGround()) {
            return Set.of();
        }
        // Falls back to the connected-cluster lookup when the snapshot has no entry for the
        // director's body.
        return snapshot.clusterOf(selfBody)
                .map(BodyClusterSnapshot.ClusterView::bodies)
                .orElseGet(() -> ServerBodyClusterCache.connectedCluster(selfBody));
    }

    private static @NotNull Optional<RayAabbHit> clipAabb(
            @NotNull Vec3 start,
            @NotNull Vec3 direction,
            double maxDistance,
            @NotNull AABBdc bounds
    ) {
        // Slab test: the parameter interval starts at [0, maxDistance] and each axis narrows it;
        // the boxes are padded by 0.001 on every side.
        double[] interval = new double[]{0.0, maxDistance};
        if (!clipAxis(start.x, direction.x, bounds.minX() - 1.0e-3, bounds.maxX() + 1.0e-3, interval)
                || !clipAxis(start.y, direction.y, bounds.minY() - 1.0e-3, bounds.maxY() + 1.0e-3, interval)
                || !clipAxis(start.z, direction.z, bounds.minZ() - 1.0e-3, bounds.maxZ() + 1.0e-3, interval)) {
            return Optional.empty();
        }

        // A ray starting inside the box has a negative entry, clamped to 0.
        double distance = Math.max(0.0, interval[0]);
        if (!Double.isFinite(distance) || distance > maxDistance) {
            return Optional.empty();
        }
        return Optional.of(new RayAabbHit(start.add(direction.scale(distance)), distance));
    }

    private static boolean clipAxis(double origin, double direction, double min, double max, double[] interval) {
        // A ray parallel to this axis hits only if its origin already lies inside the slab.
        if (Math.abs(direction) < 1.0e-8) {
            return origin >= min && origin <= max;
        }
        double t1 = (min - origin) / direction;
        double t2 = (max - origin) / direction;
        // For a negative direction the far plane gives the smaller t, so the two are swapped.
        if (t1 > t2) {
            double tmp = t1;
            t1 = t2;
            t2 = tmp;
        }
        interval[0] = Math.max(interval[0], t1);
        interval[1] = Math.min(interval[1], t2);
        // An empty interval means the ray misses the box or enters beyond maxDistance.
        return interval[0] <= interval[1];
    }

    private static @NotNull Vec3 clampToAabb(@NotNull Vec3 point, @NotNull AABBdc bounds, @NotNull Vec3 fallback) {
        double x = Mth.clamp(point.x, bounds.minX(), bounds.maxX());
        double y = Mth.clamp(point.y, bounds.minY(), bounds.maxY());
        double z = Mth.clamp(point.z, bounds.minZ(), bounds.maxZ());
        // Non-finite results, such as those from NaN input or bounds, return the fallback instead.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return fallback;
        }
        return new Vec3(x, y, z);
    }

    /**
     * A chosen target: the cluster, the ray's hit point, the angle off the facing and the distance
     * from the director.
     */
    private record Candidate(
            BodyClusterSnapshot.ClusterView cluster,
            Vec3 position,
            double angle,
            double distance
    ) {
    }

    private record BodyAabbHit(
            BodyClusterSnapshot.ClusterView cluster,
            Vec3 hitPoint,
            double distance
    ) {
    }

    /**
     * Entry point and distance along the ray.
     */
    private record RayAabbHit(
            Vec3 point,
            double distance
    ) {
    }
}
