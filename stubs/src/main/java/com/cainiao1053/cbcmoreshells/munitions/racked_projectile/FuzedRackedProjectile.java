// Stand-in for CBC More Shells' FuzedRackedProjectile: a rack-launched bomb with fuze and tracer items.
package com.cainiao1053.cbcmoreshells.munitions.racked_projectile;

import com.cainiao1053.cbcmoreshells.index.CBCMSMunitionPropertiesHandlers;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public class FuzedRackedProjectile extends AbstractCannonProjectile {
    protected ItemStack fuze = ItemStack.EMPTY;
    protected ItemStack tracer = ItemStack.EMPTY;

    public FuzedRackedProjectile(EntityType<? extends FuzedRackedProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return CBCMSMunitionPropertiesHandlers.RACKED_PROJECTILE.getPropertiesOf(getType()).ballistics();
    }

    public void setFuze(ItemStack stack) {
        fuze = stack.copy();
    }

    public void setTracer(ItemStack stack) {
        tracer = stack.copy();
    }
}
