// Stand-in for CBC More Shells' RackedRocketProjectileProperties: racked rockets, which thrust for a time towards a steady speed.
package com.cainiao1053.cbcmoreshells.munitions.racked_projectile.config;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public record RackedRocketProjectileProperties(BallisticPropertiesComponent ballistics, int thrustTime, double steadyStateVel) {
}
