// Stand-in for CBC's InertBigCannonProjectileProperties: the properties of solid big cannon shot.
package rbasamoyai.createbigcannons.munitions.big_cannon.config;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public record InertBigCannonProjectileProperties(BallisticPropertiesComponent ballistics) {
}
