// Stand-in for CBC More Shells' DualCannonProperties: the properties of dual cannon projectiles.
package com.cainiao1053.cbcmoreshells.munitions.dual_cannon.config;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public record DualCannonProperties(BallisticPropertiesComponent ballistics, DualCannonPropertiesComponent dualCannon) {
}
