// Stand-in for CBC's FlakAutocannonProjectileProperties: the properties of flak autocannon rounds.
package rbasamoyai.createbigcannons.munitions.autocannon.flak;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public record FlakAutocannonProjectileProperties(BallisticPropertiesComponent ballistics) {
}
