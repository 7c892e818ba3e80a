// Stand-in for CBC More Shells' AbstractDualCannonProjectile: a dual cannon shell, optionally with a tracer; plain ones fly as solid shot.
package com.cainiao1053.cbcmoreshells.munitions.dual_cannon;

import com.cainiao1053.cbcmoreshells.index.CBCMSMunitionPropertiesHandlers;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.config.DualCannonPropertiesComponent;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public class AbstractDualCannonProjectile extends AbstractCannonProjectile {
    protected ItemStack tracer = ItemStack.EMPTY;

    public AbstractDualCannonProjectile(EntityType<? extends AbstractDualCannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return CBCMSMunitionPropertiesHandlers.DUAL_CANNON_PROPERTIES.getPropertiesOf(getType()).ballistics();
    }

    protected DualCannonPropertiesComponent getDualCannonProjectileProperties() {
        return CBCMSMunitionPropertiesHandlers.DUAL_CANNON_PROPERTIES.getPropertiesOf(getType()).dualCannon();
    }

    /** The shell's mass is its ballistic durability mass. */
    public float getProjectileMass() {
        return getBallisticProperties().durabilityMass();
    }

    /** Muzzle speed in blocks per tick. */
    public float getInitialVelocity() {
        return getDualCannonProjectileProperties().initialVelocity();
    }

    public void setTracer(ItemStack stack) {
        tracer = stack.copy();
    }

    public boolean hasTracer() {
        return !tracer.isEmpty();
    }
}
