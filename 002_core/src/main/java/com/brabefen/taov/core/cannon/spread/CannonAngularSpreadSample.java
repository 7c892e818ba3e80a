/*
 * Yaw and pitch offsets for one shot; ZERO means no deviation.
 */
package com.brabefen.taov.core.cannon.spread;

/**
 * 一次散布采样的角偏移结果。
 */
public record CannonAngularSpreadSample(double yawDegrees, double pitchDegrees) {

    public static final CannonAngularSpreadSample ZERO = new CannonAngularSpreadSample(0.0, 0.0);
}
