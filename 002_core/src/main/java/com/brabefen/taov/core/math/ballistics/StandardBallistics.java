package com.brabefen.taov.core.math.ballistics;

import com.brabefen.taov.core.math.TaovMath;
import com.brabefen.taov.core.math.TaovVectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * 标准弹道积分工具。
 *
 * <p>所有速度单位均为 m/s；阻力系数、加速度与重力均按每 tick 处理，内部统一按 20 tick/s 换算。</p>
 */
public final class StandardBallistics {
    // 阻力系数极小时退化为匀加速方程，避免除零。
    private static final double DRAG_EPSILON = 1.0e-8;
    // 游戏服务器 tick 频率。
    private static final double TICKS_PER_SECOND = 20.0;

    private StandardBallistics() {
    }

    /**
     * 计算一维恒定加速方向在给定时间末的速度。
     *
     * @param initialVelocityMetersPerSecond 初速度，单位 m/s。
     * @param timeSeconds 积分时间，单位秒。
     * @param dragCoefficientPerTick 每 tick 阻力系数。
     * @param accelerationPerTick 每 tick 恒定加速度。
     * @return timeSeconds 末的速度，单位 m/s。
     */
    public static double velocity(double initialVelocityMetersPerSecond,
                                  double timeSeconds,
                                  double dragCoefficientPerTick,
                                  double accelerationPerTick) {
        // Below this drag the closed form would divide by a near-zero drag, so the drag-free
        // formula is used instead. Acceleration per tick squared becomes m/s² by multiplying by
        // 400, e.g. -0.05 becomes -20 m/s².
        if (Math.abs(dragCoefficientPerTick) <= DRAG_EPSILON) {
            return initialVelocityMetersPerSecond
                    + accelerationPerTick * (TICKS_PER_SECOND * TICKS_PER_SECOND) * timeSeconds;
        }
        double initialVelocityPerTick = initialVelocityMetersPerSecond / TICKS_PER_SECOND;
        // Negative time is treated as zero, so the result is then just the initial velocity.
        double timeTicks = Math.max(0.0, timeSeconds) * TICKS_PER_SECOND;
        // Per tick the velocity follows v' = (1 - drag) * v + acceleration, whose fixed point is
        // acceleration / drag. For example, -0.05 / 0.01 = -5 per tick, which is -100 m/s.
        double terminalVelocityPerTick = accelerationPerTick / dragCoefficientPerTick;
        // The closed form assumes drag between 0 and 1 so this base stays positive; Math.pow of a
        // negative base with a fractional tick count returns NaN.
        double retainedVelocityRatio = 1.0 - dragCoefficientPerTick;
        // v(n) = terminal + (v0 - terminal) * ratio^n, multiplied by 20 to get back to m/s.
        return (terminalVelocityPerTick
                + (initialVelocityPerTick - terminalVelocityPerTick) * Math.pow(retainedVelocityRatio, timeTicks))
                * TICKS_PER_SECOND;
    }

    /**
     * 计算恒定水平速度在有阻力时的位移。
     *
     * @param velocityMetersPerSecond 初始水平速度，单位 m/s。
     * @param timeSeconds 飞行时间，单位秒。
     * @param dragCoefficientPerTick 每 tick 阻力系数。
     * @return 水平位移，单位米。
     */
    public static double flatDistance(double velocityMetersPerSecond, double timeSeconds, double dragCoefficientPerTick) {
        double clampedTimeSeconds = Math.max(0.0, timeSeconds);
        if (Math.abs(dragCoefficientPerTick) <= DRAG_EPSILON) {
            return velocityMetersPerSecond * clampedTimeSeconds;
        }
        double velocityPerTick = velocityMetersPerSecond / TICKS_PER_SECOND;
        double timeTicks = clampedTimeSeconds * TICKS_PER_SECOND;
        double retainedVelocityRatio = 1.0 - dragCoefficientPerTick;
        // This is (1 + ratio) / 2, which averages each tick's start and end velocity. For 20 m/s,
        // drag 0.01 and 1 s: (1 - 0.99^20) / 0.01 ≈ 18.21, times 0.995 ≈ 18.12 m, against 20 m
        // without drag.
        double integrationScale = 1.0 - 0.5 * dragCoefficientPerTick;
        // Velocity per tick summed over ticks already yields metres, so no factor of 20 applies
        // here.
        return integrationScale * velocityPerTick * (1.0 - Math.pow(retainedVelocityRatio, timeTicks))
                / dragCoefficientPerTick;
    }

    /**
     * 计算受重力影响的竖直位移。
     *
     * <p>以 -gravityAcceleration 作为加速度调用 {@link #acceleratedDistance(double, double, double, double)}。</p>
     *
     * @param timeSeconds 飞行时间，单位秒。
     * @param upwardVelocityMetersPerSecond 向上速度，单位 m/s。
     * @param dragCoefficientPerTick 每 tick 阻力系数。
     * @param gravityAcceleration 每 tick 重力加速度。
     * @return 竖直位移，向上为正，单位米。
     * @see #acceleratedDistance(double, double, double, double)
     */
    public static double dropDistance(double timeSeconds,
                                      double upwardVelocityMetersPerSecond,
                                      double dragCoefficientPerTick,
                                      double gravityAcceleration) {
        // Gravity is passed as a downward magnitude; negating it keeps the result positive-up.
        double accelerationPerTick = -gravityAcceleration;
        return acceleratedDistance(timeSeconds, upwardVelocityMetersPerSecond, dragCoefficientPerTick,
                accelerationPerTick);
    }

    /**
     * 计算恒定加速度方向上的一维位移。
     *
     * @param timeSeconds 飞行时间，单位秒。
     * @param initialVelocityMetersPerSecond 初始速度，单位 m/s。
     * @param dragCoefficientPerTick 每 tick 阻力系数。
     * @param accelerationPerTick 每 tick 恒定加速度。
     * @return 加速度方向位移，单位米。
     */
    public static double acceleratedDistance(double timeSeconds,
                                             double initialVelocityMetersPerSecond,
                                             double dragCoefficientPerTick,
                                             double accelerationPerTick) {
        double clampedTimeSeconds = Math.max(0.0, timeSeconds);
        // Drag-free case: v0 * t + a * 400 * t² / 2, with the same per-tick-squared conversion as
        // velocity.
        if (Math.abs(dragCoefficientPerTick) <= DRAG_EPSILON) {
            return initialVelocityMetersPerSecond * clampedTimeSeconds
                    + 0.5 * accelerationPerTick * (TICKS_PER_SECOND * TICKS_PER_SECOND) * clampedTimeSeconds * clampedTimeSeconds;
        }
        double initialVelocityPerTick = initialVelocityMetersPerSecond / TICKS_PER_SECOND;
        double timeTicks = clampedTimeSeconds * TICKS_PER_SECOND;
        double retainedVelocityRatio = 1.0 - dragCoefficientPerTick;
        double integrationScale = 1.0 - 0.5 * dragCoefficientPerTick;
        double terminalVelocityPerTick = accelerationPerTick / dragCoefficientPerTick;
        // These are the decaying geometric part, the steady terminal drift, and half of each
        // tick's added acceleration. The last term is left over when averaging v' = ratio * v + a
        // over start and end of each tick.
        return integrationScale * (initialVelocityPerTick - terminalVelocityPerTick)
                * (1.0 - Math.pow(retainedVelocityRatio, timeTicks)) / dragCoefficientPerTick
                + integrationScale * terminalVelocityPerTick * timeTicks
                + 0.5 * accelerationPerTick * timeTicks;
    }

    /**
     * 计算弹道位移。
     *
     * @param timeSeconds 飞行时间，单位秒。
     * @param parameters 阻力与重力参数。
     * @param initialVelocityMetersPerSecond 初始速度，单位 m/s。
     * @return 新位移副本，单位米。
     */
    public static @NotNull Vector3d displacement(double timeSeconds,
                                                 @NotNull BallisticParameters parameters,
                                                 @Nullable Vector3dc initialVelocityMetersPerSecond) {
        // A null velocity counts as at rest, leaving only the gravity drop on Y.
        Vector3d velocity = initialVelocityMetersPerSecond == null ? new Vector3d() : new Vector3d(initialVelocityMetersPerSecond);
        // Only Y receives acceleration; X and Z decay under drag alone.
        return new Vector3d(
                flatDistance(velocity.x(), timeSeconds, parameters.dragCoefficient()),
                dropDistance(timeSeconds, velocity.y(), parameters.dragCoefficient(), parameters.gravity()),
                flatDistance(velocity.z(), timeSeconds, parameters.dragCoefficient())
        );
    }

    /**
     * 计算给定时间后的弹道位置。
     *
     * @param timeSeconds 飞行时间，单位秒。
     * @param parameters 弹道参数。
     * @param initialPositionMeters 初始世界坐标位置，单位米。
     * @param initialVelocityMetersPerSecond 初始速度，单位 m/s。
     * @return timeSeconds 末的新位置副本，单位米。
     */
    public static @NotNull Vector3d position(double timeSeconds,
                                             @NotNull BallisticParameters parameters,
                                             @Nullable Vector3dc initialPositionMeters,
                                             @Nullable Vector3dc initialVelocityMetersPerSecond) {
        // A null start position means the world origin.
        Vector3d position = initialPositionMeters == null ? new Vector3d() : new Vector3d(initialPositionMeters);
        return position.add(displacement(timeSeconds, parameters, initialVelocityMetersPerSecond));
    }

    /**
     * 从 yaw 与 pitch 生成单位方向。
     *
     * @param yawRadians 水平 yaw 弧度。
     * @param pitchRadians 竖直 pitch 弧度。
     * @return 归一化世界方向副本。
     */
    public static @NotNull Vector3d directionFromYawPitch(double yawRadians, double pitchRadians) {
        // Yaw is measured from +Z toward +X and pitch is positive upward. Yaw 0 with pitch 0 gives
        // (0, 0, 1); yaw π/2 gives (1, 0, 0).
        double cosPitch = Math.cos(pitchRadians);
        Vector3d direction = new Vector3d(
                Math.sin(yawRadians) * cosPitch,
                Math.sin(pitchRadians),
                Math.cos(yawRadians) * cosPitch
        );
        // DRAG_EPSILON serves here as a squared-length threshold; a degenerate direction falls
        // back to +Z.
        if (direction.lengthSquared() < DRAG_EPSILON) {
            direction.set(0.0, 0.0, 1.0);
        }
        return direction.normalize();
    }

    /**
     * 从方向向量提取 yaw。
     *
     * @param direction 任意方向向量。
     * @return yaw 弧度。
     */
    public static double yawOf(@Nullable Vector3dc direction) {
        // Inverse of directionFromYawPitch. Null or zero input uses the +Z fallback and so gives
        // yaw 0.
        Vector3d normalized = normalizeOrDefault(direction, new Vector3d(0.0, 0.0, 1.0));
        return Math.atan2(normalized.x(), normalized.z());
    }

    /**
     * 从方向向量提取 pitch。
     *
     * @param direction 任意方向向量。
     * @return pitch 弧度。
     */
    public static double pitchOf(@Nullable Vector3dc direction) {
        Vector3d normalized = normalizeOrDefault(direction, new Vector3d(0.0, 0.0, 1.0));
        // Rounding can push y slightly past ±1, where Math.asin returns NaN; the clamp prevents
        // that.
        return Math.asin(TaovMath.clamp(normalized.y(), -1.0, 1.0));
    }

    /**
     * 归一化方向向量；无效或零向量时使用 fallback。
     *
     * @param direction 待归一化方向，允许为 {@code null}。
     * @param fallback 输入无效时使用的兜底方向。
     * @return 单位方向副本。
     */
    public static @NotNull Vector3d normalizeOrDefault(@Nullable Vector3dc direction, @NotNull Vector3dc fallback) {
        return TaovVectors.normalizeOrDefault(direction, fallback);
    }
}
