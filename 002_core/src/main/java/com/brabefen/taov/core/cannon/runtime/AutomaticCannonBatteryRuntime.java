/*
 * Drives one cannon battery each server tick. tick() first counts down the reload cooldown and
 * reloads the mounts from the ammo stacks. It then checks attachment, mounts, order expiry and
 * idleness, asks the order's track provider for a target, solves an intercept, steers the mounts
 * toward it and fires once the aim has held within tolerance. All state lives in this instance:
 * the accepted order, the last feedback, the aim angles and errors, the spread offsets added after
 * each shot, and the cooldown. acceptOrder, clearOrder, requestFireOnce and disable may be called
 * between ticks, but every tick() rewrites the feedback.
 */
package com.brabefen.taov.core.cannon.runtime;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.taov.core.cannon.aim.CannonAimQueryAdapter;
import com.brabefen.taov.core.cannon.ballistics.CannonBallistics;
import com.brabefen.taov.core.cannon.feedback.CannonBatteryControlState;
import com.brabefen.taov.core.cannon.feedback.CannonBatteryFeedback;
import com.brabefen.taov.core.cannon.mount.CannonMountGroup;
import com.brabefen.taov.core.cannon.order.CannonAimPolicy;
import com.brabefen.taov.core.cannon.order.CannonBatteryOrder;
import com.brabefen.taov.core.cannon.order.CannonTargetTrack;
import com.brabefen.taov.core.cannon.spread.CannonAngularSpreadConfig;
import com.brabefen.taov.core.cannon.spread.CannonAngularSpreadSample;
import com.brabefen.taov.core.cannon.spread.CannonAngularSpreadSampler;
import com.brabefen.taov.core.cannon.track.CannonTrackContext;
import com.brabefen.taov.core.math.TaovMath;
import com.brabefen.taov.core.math.ballistics.ProjectileInterceptQuery;
import com.brabefen.taov.core.math.ballistics.ProjectileInterceptSolution;
import com.brabefen.taov.core.math.ballistics.TwoStageProjectileInterceptSolver;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class AutomaticCannonBatteryRuntime {
    /**
     * Created once and reused by every solve in tickOrder.
     */
    private final TwoStageProjectileInterceptSolver aimSolver = new TwoStageProjectileInterceptSolver();
    private final TwoStageProjectileInterceptSolver.Config aimSolverConfig = TwoStageProjectileInterceptSolver.Config.standard();

    private CannonBatteryOrder currentOrder = CannonBatteryOrder.idle();
    private CannonBatteryFeedback feedback = CannonBatteryFeedback.idle();

    /**
     * Last target yaw (wrapped, spread offset included) and pitch, in degrees in the body frame,
     * plus the straight-line distance to the target; these persist between ticks and are read by
     * feedback() and maybeFire.
     */
    private double currentAimYaw;
    private double currentAimPitch;
    private double currentAimDistance;
    /**
     * Absolute wrapped differences in degrees between the mounts' average angles and the target
     * angles; recomputed in applyAim and read again by maybeFire in the same tick.
     */
    private double yawError;
    private double pitchError;
    /**
     * Running value passed to the spread sampler and advanced through
     * CannonAngularSpreadSampler.nextShots after each automatic shot.
     */
    private double shots = CannonAngularSpreadSampler.DEFAULT_SHOTS;
    /**
     * Offsets sampled after each automatic shot and added to later aim angles, so the battery aims
     * off the intercept by that amount until the next shot.
     */
    private double yawSpreadOffset;
    private double pitchSpreadOffset;
    /**
     * Ticks left before the next automatic shot, at 20 ticks per second of reload time.
     */
    private int reloadCooldownTicks;
    /**
     * Consecutive ticks the aim has stayed inside both tolerances; any miss, stop or order change
     * resets it to 0.
     */
    private int aimAlignmentTicks;

    public @NotNull CannonBatteryOrder currentOrder() {
        return currentOrder;
    }

    public @NotNull CannonBatteryFeedback feedback() {
        return feedback;
    }

    /**
     * The stored value lasts only until the next tick(), because every path through tickOrder
     * assigns a new feedback.
     */
    public void publishFeedback(@NotNull CannonBatteryFeedback feedback) {
        this.feedback = feedback;
    }

    public int reloadCooldownTicks() {
        return reloadCooldownTicks;
    }

    /**
     * Rejects idle orders and mount groups that cannot be auto-controlled, leaving the current
     * order untouched. On success the alignment count restarts, so a new order needs
     * aimConfirmTicks fresh aligned ticks before it fires.
     */
    public boolean acceptOrder(@NotNull CannonMountGroup mounts, @NotNull CannonBatteryOrder order) {
        if (order.isIdle() || !mounts.canAutoControl()) {
            return false;
        }
        currentOrder = order;
        feedback = CannonBatteryFeedback.cleared("order_accepted");
        resetAimAlignment();
        return true;
    }

    /**
     * Falls back to the idle order and halts rotation; tickOrder also calls this when an order
     * expires, and the idle branch takes over on the following tick.
     */
    public void clearOrder(@NotNull CannonMountGroup mounts, @NotNull String reason) {
        currentOrder = CannonBatteryOrder.idle();
        feedback = CannonBatteryFeedback.cleared(reason);
        resetAimAlignment();
        mounts.stopYawPitch();
    }

    /**
     * Fires at once without checking aim, cooldown or ammo, and leaves the cooldown, shot value
     * and spread offsets unchanged; a null or blank tag is reported as manual_fire.
     */
    public void requestFireOnce(@NotNull CannonMountGroup mounts, @NotNull String sourceTag) {
        mounts.fireAll(15, true);
        feedback = feedback(
            CannonBatteryControlState.FIRING,
            sourceTag == null || sourceTag.isBlank() ? "manual_fire" : sourceTag,
            reloadCooldownTicks,
            1.0d,
            0.0d,
            false
        );
    }

    /**
     * Reports disabled and stops the mounts but keeps the current order, so a later tick resumes
     * it once the mounts can act again.
     */
    public void disable(@NotNull CannonMountGroup mounts, @NotNull String reason) {
        disabled(mounts, reason);
    }

    public @NotNull TickResult tick(@Nullable AutomaticCannonBatteryRuntimeContext context) {
        // Reload runs before the order logic, so a cooldown that reaches 0 here lets maybeFire
        // shoot in the same tick. A null context skips reloading but still reaches tickOrder,
        // which reports detached.
        boolean reloaded = context != null && tickReload(context.mounts(), context.ammoStacks());
        tickOrder(context);
        return new TickResult(reloaded);
    }

    public @NotNull AutomaticCannonBatteryRuntimeSnapshot snapshot() {
        return new AutomaticCannonBatteryRuntimeSnapshot(
            currentOrder,
            feedback,
            currentAimYaw,
            currentAimPitch,
            currentAimDistance,
            yawError,
            pitchError,
            reloadCooldownTicks
        );
    }

    /**
     * Reloads only on the tick the counter steps from 1 to 0, offering every ammo stack to the
     * mounts, so a cooldown set straight to 0 never triggers a reload here. Example: a 40-tick
     * cooldown set during one tick reloads on the 40th tick after it.
     */
    private boolean tickReload(@NotNull CannonMountGroup mounts, @NotNull Iterable<ItemStack> ammoStacks) {
        boolean reloaded = false;
        if (reloadCooldownTicks == 1) {
            for (ItemStack stack : ammoStacks) {
                reloaded |= mounts.reloadAll(stack, false);
            }
        }
        if (reloadCooldownTicks > 0) {
            reloadCooldownTicks--;
        }
        return reloaded;
    }

    private void tickOrder(@Nullable AutomaticCannonBatteryRuntimeContext context) {
        if (context == null) {
            disabled(CannonMountGroup.empty(), "detached");
            return;
        }
        CannonMountGroup mounts = context.mounts();
        if (mounts.isEmpty()) {
            disabled(mounts, "no_cannon_mount");
            return;
        }
        mounts.assembleAll();
        if (!mounts.canAutoControl()) {
            disabled(mounts, "mount_cannot_auto_control");
            return;
        }

        long gameTime = context.level().getGameTime();
        // An expired order is cleared, which also stops the mounts.
        if (currentOrder.isExpired(gameTime)) {
            clearOrder(mounts, "order_expired");
            return;
        }
        if (currentOrder.isIdle()) {
            feedback = CannonBatteryFeedback.idle();
            resetAimAlignment();
            mounts.stopYawPitch();
            return;
        }

        // A null query means no track, an empty track or a target beyond shootRange; each is
        // reported as NO_SOLUTION with missing_query.
        ProjectileInterceptQuery query = currentAimQuery(context, gameTime);
        if (query == null) {
            feedback = feedback(CannonBatteryControlState.NO_SOLUTION, "missing_query", 0, 0.0d, 0.0d, false);
            resetAimAlignment();
            mounts.stopYawPitch();
            return;
        }

        // Only the solver's selected solution is used; when it is unusable, the solver's own
        // reason is reported.
        TwoStageProjectileInterceptSolver.SolveResult solveResult = aimSolver.solve(query, aimSolverConfig);
        ProjectileInterceptSolution solution = solveResult.selectedSolution();
        if (!solution.usable()) {
            feedback = feedback(CannonBatteryControlState.NO_SOLUTION, solveResult.reason(), 0, 0.0d, 0.0d, false);
            resetAimAlignment();
            mounts.stopYawPitch();
            return;
        }

        // applyAim must run first, because maybeFire reads the angles, errors and alignment count
        // it has just updated.
        applyAim(context, solution.aimDirectionWorld(), query, solveResult);
        maybeFire(context);
    }

    private @Nullable ProjectileInterceptQuery currentAimQuery(
        @NotNull AutomaticCannonBatteryRuntimeContext context,
        long gameTime
    ) {
        if (currentOrder.isIdle()) {
            return null;
        }
        // Copies keep any downstream changes off the context's vectors.
        Vector3d shooterPosition = new Vector3d(context.shooterPositionWorld());
        Vector3d shooterVelocity = new Vector3d(context.shooterVelocityWorld());
        // The barrel's present direction, from the mounts' average angles, not the intended aim.
        Vector3d aimDirection = currentAimDirectionWorld(context.bodyView(), context.mounts());
        CannonBallistics ballistics = context.ballistics();

        CannonTrackContext trackContext = new CannonTrackContext(
            gameTime,
            context.level().dimension(),
            context.level(),
            context.batteryId(),
            shooterPosition,
            shooterVelocity,
            aimDirection,
            ballistics
        );
        Optional<CannonTargetTrack> maybeTrack = currentOrder.trackProvider().sample(trackContext);
        if (maybeTrack.isEmpty() || maybeTrack.get().isEmpty()) {
            return null;
        }

        CannonTargetTrack track = maybeTrack.get();
        // The order's aim policy picks the point on the track, then aimYOffset raises it, and the
        // range check uses this raised point. Example: with shootRange 128, a point 130 blocks
        // away returns null.
        Vector3d targetPosition = CannonAimQueryAdapter.targetPoint(track, currentOrder.aimPolicy());
        targetPosition.add(0.0d, context.config().aimYOffset(), 0.0d);
        if (targetPosition.distance(shooterPosition) > context.config().shootRange()) {
            return null;
        }
        // The rebuilt track keeps the sampled velocity, acceleration and bounds but carries the
        // offset position. CENTER_MASS is passed instead of the order's policy, which was already
        // applied above.
        CannonTargetTrack adjustedTrack = new CannonTargetTrack(
            track.targetKey(),
            track.sampledGameTick(),
            targetPosition,
            track.velocity(),
            track.acceleration(),
            track.bounds()
        );
        return CannonAimQueryAdapter.from(
            gameTime,
            shooterPosition,
            shooterVelocity,
            aimDirection,
            adjustedTrack,
            CannonAimPolicy.CENTER_MASS,
            ballistics
        );
    }

    private void applyAim(
        @NotNull AutomaticCannonBatteryRuntimeContext context,
        @NotNull Vector3d aimDirectionWorld,
        @NotNull ProjectileInterceptQuery query,
        @NotNull TwoStageProjectileInterceptSolver.SolveResult solveResult
    ) {
        AutomaticCannonBatteryRuntimeConfig config = context.config();
        CannonMountGroup mounts = context.mounts();
        PhysicsBodyView body = context.bodyView();

        // Angles are extracted in the body frame. A result with squared length below 1e-8 cannot
        // be normalised and is reported as zero_local_aim.
        Vector3d localAimDirection = body.worldToBodyDirection(aimDirectionWorld, new Vector3d());
        if (localAimDirection.lengthSquared() < 1.0e-8d) {
            feedback = feedback(CannonBatteryControlState.NO_SOLUTION, "zero_local_aim", 0, 0.0d, 0.0d, false);
            resetAimAlignment();
            mounts.stopYawPitch();
            return;
        }
        localAimDirection.normalize();

        // Yaw is atan2(-x, z): +Z gives 0°, -X gives 90°, and +X gives -90°, which wraps to 270°.
        // The spread offset is added before wrapping.
        currentAimYaw = TaovMath.wrapDegrees360(
            Math.toDegrees(Math.atan2(-localAimDirection.x, localAimDirection.z)) + yawSpreadOffset
        );
        // Pitch is the asin of the clamped y, so y = 0.5 gives 30°. After the spread offset is
        // added, pitch is clamped to [rangeDown, rangeUp], which the config keeps at or below 0
        // and at or above 0.
        currentAimPitch = TaovMath.clamp(
            Math.toDegrees(Math.asin(TaovMath.clamp(localAimDirection.y, -1.0d, 1.0d)))
                + pitchSpreadOffset,
            config.rangeDown(),
            config.rangeUp()
        );
        currentAimDistance = query.relativeTargetPosition().length();

        // Outside the permitted yaw sector the mounts are stopped and alignment is reset;
        // otherwise they track, with the body's own yaw rate passed along.
        boolean outOfArc = !safeYaw(currentAimYaw, config);
        if (outOfArc) {
            resetAimAlignment();
            mounts.stopYawPitch();
        } else {
            mounts.trackTargetYawPitch(
                currentAimYaw,
                currentAimPitch,
                config.rotationSpeed(),
                config.smoothAngle(),
                selfYawSpeedDegreesPerSecond(body)
            );
        }

        // Wrapping makes 359° against 1° count as an error of 2°, not 358°.
        yawError = Math.abs(TaovMath.wrapDegrees(mounts.averageYawDegrees() - currentAimYaw));
        pitchError = Math.abs(TaovMath.wrapDegrees(mounts.averagePitchDegrees() - currentAimPitch));

        // With the default aimConfirmTicks of 2, the aim must hold for two consecutive ticks; with
        // 0, aimStable is true on every tick.
        boolean aimAligned = !outOfArc
            && yawError <= config.yawToleranceDegrees()
            && pitchError <= config.pitchToleranceDegrees();
        if (aimAligned) {
            aimAlignmentTicks++;
        } else {
            resetAimAlignment();
        }
        boolean aimStable = aimAlignmentTicks >= config.aimConfirmTicks();

        double confidence = solutionConfidence(solveResult, config);
        CannonBatteryControlState state;
        if (outOfArc) {
            state = CannonBatteryControlState.OUT_OF_ARC;
        } else if (aimStable) {
            state = currentOrder.fireDiscipline().holdsFire()
                ? CannonBatteryControlState.HOLDING_FIRE
                : CannonBatteryControlState.READY;
        } else if (solveResult.stage() == TwoStageProjectileInterceptSolver.SolveStage.FINE) {
            state = CannonBatteryControlState.TRACKING;
        } else {
            state = CannonBatteryControlState.TRAINING;
        }
        String reason = aimStable ? "aim_aligned" : solveResult.reason();
        // Time to impact in seconds becomes ticks, for example 1.5 s gives 30. The bearing is the
        // unspread aim yaw in radians, and hull alignment is requested only when out of arc.
        feedback = feedback(
            state,
            reason,
            (int) Math.max(0.0d, solveResult.selectedSolution().timeToImpact() * 20.0d),
            confidence,
            Math.atan2(-localAimDirection.x, localAimDirection.z),
            outOfArc
        );
    }

    private void maybeFire(@NotNull AutomaticCannonBatteryRuntimeContext context) {
        AutomaticCannonBatteryRuntimeConfig config = context.config();
        // Returns silently, keeping applyAim's feedback, unless the order auto-fires without
        // holding fire, the aim has been stable long enough, the cooldown is 0, and both errors
        // and the yaw sector still pass.
        if (!currentOrder.autoFire()
            || currentOrder.fireDiscipline().holdsFire()
            || aimAlignmentTicks < config.aimConfirmTicks()
            || reloadCooldownTicks > 0
            || yawError > config.yawToleranceDegrees()
            || pitchError > config.pitchToleranceDegrees()
            || !safeYaw(currentAimYaw, config)) {
            return;
        }
        // Ammo is checked only here. With no non-empty stack the state becomes BLOCKED, keeping
        // the confidence and bearing that applyAim just published.
        if (!isReadyToFire(context)) {
            feedback = feedback(
                CannonBatteryControlState.BLOCKED,
                "ammo_not_ready",
                reloadCooldownTicks,
                feedback.solutionConfidence(),
                feedback.preferredBearingInBodyRad(),
                false
            );
            return;
        }
        context.mounts().fireAll(15, true);
        shots = CannonAngularSpreadSampler.nextShots(shots);

        // maxReloadDistance is passed as the inner bound and minReloadDistance as the outer one;
        // the config keeps the second at least as large as the first.
        double reloadTime = config.rangeVaryReload()
            ? rangedReloadTimeDist(
                config.maxReloadDistance(),
                config.minReloadDistance(),
                currentAimDistance,
                config.baseReloadTime(),
                config.maxReloadTime()
            )
            : config.baseReloadTime();
        // The sampled offsets shape the aim of the following ticks, not the shot just fired.
        CannonAngularSpreadSample spread = CannonAngularSpreadSampler.sample(
            new CannonAngularSpreadConfig(
                config.sigma(),
                config.spreadCoefficient(),
                config.spreadConstant()
            ),
            shots,
            currentAimDistance,
            context.gaussian()
        );
        yawSpreadOffset = spread.yawDegrees();
        pitchSpreadOffset = spread.pitchDegrees();
        // Seconds become ticks, for example 2.5 s gives 50; tickReload reloads the mounts as this
        // runs out.
        reloadCooldownTicks = (int) Math.max(0.0d, reloadTime * 20.0d);
        feedback = feedback(
            CannonBatteryControlState.FIRING,
            "fire_commanded",
            reloadCooldownTicks,
            1.0d,
            0.0d,
            false
        );
    }

    /**
     * Any non-empty stack counts as ammo; the stack's type is not checked.
     */
    private boolean isReadyToFire(@NotNull AutomaticCannonBatteryRuntimeContext context) {
        return reloadCooldownTicks <= 0
            && context.mounts().canAutoControl()
            && context.ammoStacks().stream().anyMatch(stack -> !stack.isEmpty());
    }

    /**
     * Leaves currentOrder in place and only reports its keys with the reason.
     */
    private void disabled(@NotNull CannonMountGroup mounts, @NotNull String reason) {
        feedback = CannonBatteryFeedback.disabled(
            currentOrder.orderKey(),
            currentOrder.targetKey(),
            reason
        );
        resetAimAlignment();
        mounts.stopYawPitch();
    }

    /**
     * Every feedback carries the order's keys and hold-fire flag, a fixed 1.5° expressed in
     * radians, and a window of currentAimDistance ± 30 floored at 0 (20 gives 0 to 50). The
     * distance is whatever applyAim last stored, even for NO_SOLUTION.
     */
    private @NotNull CannonBatteryFeedback feedback(
        @NotNull CannonBatteryControlState state,
        @NotNull String reason,
        int timeToReadyTicks,
        double confidence,
        double preferredBearing,
        boolean wantsHullAlignment
    ) {
        return new CannonBatteryFeedback(
            state,
            currentOrder.orderKey(),
            currentOrder.targetKey(),
            timeToReadyTicks,
            confidence,
            preferredBearing,
            Math.toRadians(1.5d),
            Math.max(0.0d, currentAimDistance - 30.0d),
            currentAimDistance + 30.0d,
            wantsHullAlignment,
            currentOrder.fireDiscipline().holdsFire(),
            reason
        );
    }

    /**
     * Multiplies four factors: yaw and pitch error as fractions of their tolerances, 1/(1 +
     * residual), and 0.65 for a non-FINE stage. Example: yaw error 2.5 of 5, pitch error 0,
     * residual 1 and a FINE stage give 0.5 × 1 × 0.5 × 1 = 0.25.
     */
    private double solutionConfidence(
        @NotNull TwoStageProjectileInterceptSolver.SolveResult solveResult,
        @NotNull AutomaticCannonBatteryRuntimeConfig config
    ) {
        if (!solveResult.selectedSolution().usable()) {
            return 0.0d;
        }
        double yawFactor = 1.0d - TaovMath.clamp01(yawError / config.yawToleranceDegrees());
        double pitchFactor = 1.0d - TaovMath.clamp01(pitchError / config.pitchToleranceDegrees());
        double residualFactor = 1.0d / (1.0d + solveResult.selectedSolution().spatialResidual());
        double solverFactor = solveResult.stage() == TwoStageProjectileInterceptSolver.SolveStage.FINE
            ? 1.0d
            : 0.65d;
        return TaovMath.clamp01(yawFactor * pitchFactor * residualFactor * solverFactor);
    }

    private @NotNull Vector3d currentAimDirectionWorld(
        @NotNull PhysicsBodyView body,
        @NotNull CannonMountGroup mounts
    ) {
        // Mount angles are taken as a model-space direction and turned into world space with
        // modelToWorld; +Z is returned when the result is near zero.
        Vector3d worldDirection = body.modelToWorld()
            .transformDirection(currentAimDirectionModel(mounts), new Vector3d());
        if (worldDirection.lengthSquared() < 1.0e-8d) {
            return new Vector3d(0.0d, 0.0d, 1.0d);
        }
        return worldDirection.normalize();
    }

    private @NotNull Vector3d currentAimDirectionModel(@NotNull CannonMountGroup mounts) {
        // Inverse of applyAim's angle extraction: yaw 0 and pitch 0 give (0, 0, 1), and yaw 90
        // gives (-1, 0, 0), which atan2(-x, z) maps back to 90°.
        double yawRad = Math.toRadians(mounts.averageYawDegrees());
        double pitchRad = Math.toRadians(mounts.averagePitchDegrees());
        double cosPitch = Math.cos(pitchRad);
        Vector3d direction = new Vector3d(
            -Math.sin(yawRad) * cosPitch,
            Math.sin(pitchRad),
            Math.cos(yawRad) * cosPitch
        );
        if (direction.lengthSquared() < 1.0e-8d) {
            return new Vector3d(0.0d, 0.0d, 1.0d);
        }
        return direction.normalize();
    }

    private double selfYawSpeedDegreesPerSecond(@NotNull PhysicsBodyView body) {
        // Spin about the body's local Y axis, converted with toDegrees and passed to
        // trackTargetYawPitch.
        Vector3d localOmega = body.worldToBodyDirection(body.omega(), new Vector3d());
        return Math.toDegrees(localOmega.y);
    }

    private void resetAimAlignment() {
        aimAlignmentTicks = 0;
    }

    // Yaw is allowed inside the left/right traverse limits but outside the locked sectors; a near-full
    // traverse on both sides allows any yaw.
    private static boolean safeYaw(double yaw, @NotNull AutomaticCannonBatteryRuntimeConfig config) {
        // Each sine test tells which side of a boundary the yaw lies on, within 180°. Example:
        // with centre 0, rangeLeft 90 and rangeLockLeft 10, yaw 315 passes (sines -0.71, 0.71,
        // -0.57), yaw 355 fails inside the lock, and yaw 260 fails past the limit. A yaw exactly
        // on the axis has a zero sine and passes only through the full-traverse clause.
        double phi = config.yawCenterDegrees();
        double fromLeftLimit = Math.toRadians(yaw - (phi - config.rangeLeft()));
        double fromRightLimit = Math.toRadians(yaw - (phi + config.rangeRight()));
        double fromAxis = Math.toRadians(yaw - phi);
        double fromLeftLock = Math.toRadians(yaw - (phi - config.rangeLockLeft()));
        double fromRightLock = Math.toRadians(yaw - (phi + config.rangeLockRight()));
        double sinAxis = Math.sin(fromAxis);
        return (sinAxis < 0.0d && Math.sin(fromLeftLimit) > 0.0d && Math.sin(fromLeftLock) < 0.0d)
            || (sinAxis > 0.0d && Math.sin(fromRightLimit) < 0.0d && Math.sin(fromRightLock) > 0.0d)
            || (config.rangeLeft() >= 179.0d && config.rangeRight() >= 179.0d);
    }

    private static double rangedReloadTimeDist(
        double innerRange,
        double outerRange,
        double range,
        double minReloadTime,
        double maxReloadTime
    ) {
        // Below innerRange this returns minReloadTime, past outerRange maxReloadTime, and in
        // between it interpolates linearly. Example: bounds 20 and 100, distance 60 and times 2
        // and 4 give factor 0.5 and 3 s.
        if (range < innerRange) {
            return minReloadTime;
        }
        if (range < outerRange) {
            double factor = (range - innerRange) / Math.max(1.0e-6d, outerRange - innerRange);
            return TaovMath.lerp(factor, minReloadTime, maxReloadTime);
        }
        return maxReloadTime;
    }

    /**
     * True when any reloadAll call reported success during the tick.
     */
    public record TickResult(boolean reloaded) {
    }
}
