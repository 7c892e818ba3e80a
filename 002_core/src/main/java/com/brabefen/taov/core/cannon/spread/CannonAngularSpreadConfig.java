/*
 * Spread parameters read by CannonAngularSpreadSampler.sample; the constructor floors each at
 * zero, so a negative value acts as 0.
 */
package com.brabefen.taov.core.cannon.spread;

/**
 * 炮台角散布配置。
 */
public record CannonAngularSpreadConfig(
        double sigma,
        double spreadCoefficient,
        double spreadConstant
) {

    public CannonAngularSpreadConfig {
        sigma = Math.max(0.0, sigma);
        spreadCoefficient = Math.max(0.0, spreadCoefficient);
        spreadConstant = Math.max(0.0, spreadConstant);
    }
}
