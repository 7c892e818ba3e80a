/*
 * Stores the latest forward speed, yaw rate and coupled pivot from the physics tick in volatile
 * fields for readers on other threads. Each field is written separately, so a reader may see
 * values from two different updates.
 */
package com.brabefen.taov.weapons.content.helm;

public final class PlayerHelmTelemetry {
    private volatile double forwardVelocity;
    private volatile double pivotOmega;
    private volatile double coupledPivot;

    public double forwardVelocity() {
        return forwardVelocity;
    }

    public double pivotOmega() {
        return pivotOmega;
    }

    public double coupledPivot() {
        return coupledPivot;
    }

    /**
     * Non-finite inputs are stored as zero.
     */
    public void update(double forwardVelocity, double pivotOmega, double coupledPivot) {
        this.forwardVelocity = finiteOr(forwardVelocity, 0.0d);
        this.pivotOmega = finiteOr(pivotOmega, 0.0d);
        this.coupledPivot = finiteOr(coupledPivot, 0.0d);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
