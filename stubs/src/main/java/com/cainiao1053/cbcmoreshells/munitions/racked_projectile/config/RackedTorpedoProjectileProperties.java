// Stand-in for CBC More Shells' RackedTorpedoProjectileProperties: torpedoes, which run at a steady speed.
package com.cainiao1053.cbcmoreshells.munitions.racked_projectile.config;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public record RackedTorpedoProjectileProperties(BallisticPropertiesComponent ballistics, double steadyStateVel) {
}
