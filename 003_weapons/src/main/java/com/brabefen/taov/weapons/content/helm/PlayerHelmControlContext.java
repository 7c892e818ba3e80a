/*
 * Smooths raw thrust and pivot inputs toward their targets once per call to update, limiting how
 * fast each can change and coupling the two. Pivot moves first, then thrust is driven using the
 * new pivot, then pivot is clamped by a limit that depends on the new thrust. The two fields are
 * volatile, so readers on other threads see the latest values written.
 */
package com.brabefen.taov.weapons.content.helm;

public final class PlayerHelmControlContext {
    private volatile double lerpedThrust;
    private volatile double lerpedPivot;

    public double lerpedThrust() {
        return lerpedThrust;
    }

    public double lerpedPivot() {
        return lerpedPivot;
    }

    public double lerpedCoupledPivot(double coupleRatio) {
        return computeCoupled(lerpedThrust, lerpedPivot, coupleRatio);
    }

    public void update(
            double accelRateFwd,
            double thrust,
            double maxAccelFwd,
            double accelRatePvt,
            double pivot,
            double maxAccelPvt,
            double timeStep,
            double maxPivot,
            double maxThrust
    ) {
        // A non-finite time step is treated as 0, so neither value moves, though the pivot clamp
        // below still applies.
        double dt = finiteOr(timeStep, 0.0);
        lerpedPivot += clampMagnitude(accelRatePvt * (pivot - lerpedPivot), maxAccelPvt) * dt;
        // More pivot cuts the thrust target by up to half; with maxPivot 1 and lerpedPivot 1 the
        // penalty is 1 - 0.5/1.01, about 0.505.
        double thrustDenom = Math.max(0.01, maxPivot + 0.01);
        double thrustPenalty = Math.max(1.0 - 0.5 * Math.abs(lerpedPivot) / thrustDenom, 0.0);
        // The thrust change limit shrinks as thrust grows; with maxThrust 10 and lerpedThrust 10
        // the factor is 1 - 5/11, about 0.545.
        double thrustAccelLimit = maxAccelFwd * (1.0 - 0.5 * Math.abs(lerpedThrust) / (maxThrust + 1.0));
        lerpedThrust += clampMagnitude(accelRateFwd * (thrust * thrustPenalty - lerpedThrust), thrustAccelLimit) * dt;
        double safeMaxThrust = Math.max(1.0e-6, maxThrust);
        // The pivot limit falls from maxPivot at zero thrust to 25% of it at full thrust; with
        // maxPivot 1 and maxThrust 10, thrust 10 gives 0.25.
        double actualMaxPivot = maxPivot * (0.75 * (safeMaxThrust - lerpedThrust) / safeMaxThrust + 0.25);
        lerpedPivot = clamp(lerpedPivot, -Math.abs(actualMaxPivot), Math.abs(actualMaxPivot));
    }

    /**
     * Scales pivot by |fwd| / |ratio|, capped at 1; with ratio 30, fwd 15 gives half the pivot. A
     * ratio of 0 is treated as 1.0e-6.
     */
    private static double computeCoupled(double fwd, double pivot, double ratio) {
        double safeRatio = Math.max(1.0e-6, Math.abs(ratio));
        return pivot * Math.min(Math.abs(fwd / safeRatio), 1.0);
    }

    private static double clampMagnitude(double value, double maxMagnitude) {
        // The sign of the limit is ignored, and a non-finite value or limit yields 0.
        double limit = Math.abs(finiteOr(maxMagnitude, 0.0));
        return clamp(finiteOr(value, 0.0), -limit, limit);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
