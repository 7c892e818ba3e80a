// Stand-in for CBC More Shells' DualCannonPropertiesComponent: how a dual cannon shell is fired, lives and reloads.
package com.cainiao1053.cbcmoreshells.munitions.dual_cannon.config;

public record DualCannonPropertiesComponent(float addedChargePower, float minimumChargePower, boolean canSquib, float addedRecoil,
                                            float initialVelocity, float projectileSpread, float minimumSpread, float smashToughness,
                                            int lifetime, float maximumMomentum, float reloadTimeCoefficient, float cooldownReductionRate) {
}
