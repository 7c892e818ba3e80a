// Stand-in for CBC's BallisticPropertiesComponent: how a projectile flies (gravity per tick, drag) and how hard it is.
package rbasamoyai.createbigcannons.munitions.config.components;

public record BallisticPropertiesComponent(double gravity, double drag, boolean quadraticDrag, float durabilityMass,
                                           float penetration, float toughness, float deflection) {
}
