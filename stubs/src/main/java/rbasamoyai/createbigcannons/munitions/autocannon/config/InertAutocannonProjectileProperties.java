// Stand-in for CBC's InertAutocannonProjectileProperties: the properties of solid autocannon rounds.
package rbasamoyai.createbigcannons.munitions.autocannon.config;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public record InertAutocannonProjectileProperties(BallisticPropertiesComponent ballistics) {
}
