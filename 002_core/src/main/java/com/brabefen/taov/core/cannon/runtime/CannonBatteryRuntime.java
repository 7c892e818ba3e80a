/*
 * Holds one battery's current order, last feedback and aim errors, and drives a CannonMountGroup
 * toward yaw/pitch targets. acceptOrder and clearOrder switch the order and reset the alignment
 * counter. trackYawPitch is meant to be called repeatedly: each call re-aims the mounts, measures
 * error against their average angles, and moves the feedback from TRACKING to READY after enough
 * consecutive aligned calls. bodyLocalAim turns a world aim direction into the body-local
 * yaw/pitch pair that trackYawPitch takes.
 */
package com.brabefen.taov.core.cannon.runtime;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.taov.core.cannon.feedback.CannonBatteryControlState;
import com.brabefen.taov.core.cannon.feedback.CannonBatteryFeedback;
import com.brabefen.taov.core.cannon.mount.CannonMountGroup;
import com.brabefen.taov.core.cannon.order.CannonBatteryOrder;
import com.brabefen.taov.core.math.TaovMath;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * 炮台控制运行时的状态核心。
 *
 * 本类只持有指令、状态和瞄准误差，不直接碰 BE、NBT、网络包或渲染对象。
 */
public final class CannonBatteryRuntime {

    /**
     * Starts idle. Because acceptOrder rejects idle orders, only clearOrder returns it to idle.
     */
    private CannonBatteryOrder currentOrder = CannonBatteryOrder.idle();
    private CannonBatteryFeedback feedback = CannonBatteryFeedback.idle();
    private double targetYawDegrees;
    private double targetPitchDegrees;
    private double yawErrorDegrees;
    private double pitchErrorDegrees;
    /**
     * Counts consecutive trackYawPitch calls that met both tolerances; a miss, a new order or a
     * clear resets it to 0.
     */
    private int aimAlignedTicks;

    @NotNull
    public CannonBatteryOrder currentOrder() {
        return currentOrder;
    }

    @NotNull
    public CannonBatteryFeedback feedback() {
        return feedback;
    }

    /**
     * For an idle order it returns false and changes nothing. Otherwise it replaces the order,
     * restarts the alignment count and reports cleared feedback with reason order_accepted.
     */
    public boolean acceptOrder(@NotNull CannonBatteryOrder order) {
        if (order.isIdle()) {
            return false;
        }
        currentOrder = order;
        feedback = CannonBatteryFeedback.cleared("order_accepted");
        aimAlignedTicks = 0;
        return true;
    }

    /**
     * Unlike acceptOrder, this also stops yaw/pitch motion on the mounts, and the given reason
     * becomes the cleared feedback's reason.
     */
    public void clearOrder(@NotNull CannonMountGroup mounts, @NotNull String reason) {
        currentOrder = CannonBatteryOrder.idle();
        feedback = CannonBatteryFeedback.cleared(reason);
        aimAlignedTicks = 0;
        mounts.stopYawPitch();
    }

    /**
     * Fires the mounts through fireAll(15, true) and reports FIRING feedback carrying the current
     * order's keys; a null or blank sourceTag becomes fire_once. The order and alignment count are
     * left as they were.
     */
    public void requestFireOnce(@NotNull CannonMountGroup mounts, @NotNull String sourceTag) {
        mounts.fireAll(15, true);
        feedback = new CannonBatteryFeedback(
                CannonBatteryControlState.FIRING,
                currentOrder.orderKey(),
                currentOrder.targetKey(),
                0,
                1.0,
                0.0,
                Math.toRadians(1.5),
                0.0,
                0.0,
                false,
                false,
                sourceTag == null || sourceTag.isBlank() ? "fire_once" : sourceTag
        );
    }

    @NotNull
    public CannonBatteryFeedback trackYawPitch(@NotNull CannonMountGroup mounts,
                                               double yawDegrees,
                                               double pitchDegrees,
                                               double selfYawSpeedDegreesPerSecond,
                                               @NotNull CannonBatteryRuntimeConfig config,
                                               @NotNull String orderKey,
                                               @NotNull String targetKey) {
        // Target yaw is wrapped into [0, 360) and non-finite inputs become 0.0 before reaching the
        // mounts; pitch is neither wrapped nor clamped here.
        targetYawDegrees = TaovMath.wrapDegrees360(finiteOr(yawDegrees, 0.0));
        targetPitchDegrees = finiteOr(pitchDegrees, 0.0);
        mounts.trackTargetYawPitch(
                targetYawDegrees,
                targetPitchDegrees,
                config.rotationSpeed(),
                config.smoothAngle(),
                finiteOr(selfYawSpeedDegreesPerSecond, 0.0)
        );

        // Each error is the absolute value of the wrapped difference between the mounts' average
        // angle and the stored target, and both errors are checked against their own tolerance
        // from the config.
        yawErrorDegrees = Math.abs(TaovMath.wrapDegrees(mounts.averageYawDegrees() - targetYawDegrees));
        pitchErrorDegrees = Math.abs(TaovMath.wrapDegrees(mounts.averagePitchDegrees() - targetPitchDegrees));
        boolean aligned = yawErrorDegrees <= config.yawToleranceDegrees()
                && pitchErrorDegrees <= config.pitchToleranceDegrees();
        if (aligned) {
            aimAlignedTicks += 1;
        } else {
            aimAlignedTicks = 0;
        }

        // READY needs aimConfirmTicks consecutive aligned calls. With the direct config (2), the
        // first aligned call still reports TRACKING and the second reports READY. With
        // aimConfirmTicks 0, the state is READY even when unaligned, because the count is never
        // below 0.
        CannonBatteryControlState state = aimAlignedTicks >= config.aimConfirmTicks()
                ? CannonBatteryControlState.READY
                : CannonBatteryControlState.TRACKING;
        // The fifth argument is 1.0 when aligned and 0.5 otherwise, and target yaw goes in as
        // radians. Null or blank keys fall back to manual and sight.
        feedback = new CannonBatteryFeedback(
                state,
                safeKey(orderKey, "manual"),
                safeKey(targetKey, "sight"),
                0,
                aligned ? 1.0 : 0.5,
                Math.toRadians(targetYawDegrees),
                Math.toRadians(1.5),
                0.0,
                0.0,
                false,
                false,
                aligned ? "aim_aligned" : "tracking"
        );
        return feedback;
    }

    public record AimAngles(double yawDegrees, double pitchDegrees) {
    }

    /**
     * 将世界方向换算为身体局部 yaw/pitch 目标。
     *
     * 公式来自目标方向的矢量几何分解：绕身体上轴旋转得到局部 yaw，落到水平面后再按高度角得到 pitch。
     * 这里使用 {@link TaovMath#wrapDegrees360(double)} 将 yaw 归一化到现有炮台参数空间 [0, 360)。
     */
    @NotNull
    public AimAngles bodyLocalAim(@NotNull PhysicsBodyView body,
                                  @NotNull Vector3dc aimForwardWorld,
                                  double pitchOffsetDegrees,
                                  boolean horizontalMode) {
        // A near-zero direction (squared length below 1e-8) is replaced by local +Z, so atan2 and
        // asin get defined input. That gives yaw 0 and pitch equal to the offset, or 0 in
        // horizontal mode.
        Vector3d local = body.worldToBodyDirection(aimForwardWorld, new Vector3d());
        if (local.lengthSquared() < 1.0E-8) {
            local.set(0.0, 0.0, 1.0);
        } else {
            local.normalize();
        }
        // Yaw is atan2(-x, z) in degrees, so local +Z gives 0 and local +X gives -90, which
        // wrapDegrees360 turns into 270.
        double yaw = TaovMath.wrapDegrees360(Math.toDegrees(Math.atan2(-local.x(), local.z())));
        // Horizontal mode forces pitch to exactly 0 and ignores pitchOffsetDegrees. Otherwise y is
        // clamped to [-1, 1] so that rounding after normalisation cannot push asin out of its
        // domain.
        double pitch = horizontalMode
                ? 0.0
                : Math.toDegrees(Math.asin(TaovMath.clamp(local.y(), -1.0, 1.0))) + pitchOffsetDegrees;
        return new AimAngles(yaw, pitch);
    }

    public double targetYawDegrees() {
        return targetYawDegrees;
    }

    public double targetPitchDegrees() {
        return targetPitchDegrees;
    }

    public double yawErrorDegrees() {
        return yawErrorDegrees;
    }

    public double pitchErrorDegrees() {
        return pitchErrorDegrees;
    }

    public int aimAlignedTicks() {
        return aimAlignedTicks;
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    @NotNull
    private static String safeKey(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
