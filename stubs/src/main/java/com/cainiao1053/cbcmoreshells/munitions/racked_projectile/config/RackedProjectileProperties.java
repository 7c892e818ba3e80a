// Stand-in for CBC More Shells' RackedProjectileProperties: the properties of racked bombs.
package com.cainiao1053.cbcmoreshells.munitions.racked_projectile.config;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public record RackedProjectileProperties(BallisticPropertiesComponent ballistics) {
}
