// Stand-in for CBC's EntityDamagePropertiesComponent: the damage a projectile deals to entities it hits.
package rbasamoyai.createbigcannons.munitions.config.components;

public record EntityDamagePropertiesComponent(double entityDamage, boolean rendersInvulnerable, boolean ignoresInvulnerability,
                                              boolean ignoresEntityArmor, double knockback) {
}
