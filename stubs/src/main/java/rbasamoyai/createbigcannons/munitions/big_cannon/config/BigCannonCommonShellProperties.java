// Stand-in for CBC's BigCannonCommonShellProperties: the properties shared by fuzed big cannon shells.
package rbasamoyai.createbigcannons.munitions.big_cannon.config;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public record BigCannonCommonShellProperties(BallisticPropertiesComponent ballistics) {
}
