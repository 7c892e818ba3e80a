// Stand-in for CBC More Shells' RackedTorpedoProjectile: a rack-launched torpedo.
package com.cainiao1053.cbcmoreshells.munitions.racked_projectile.racked_torpedo;

import com.cainiao1053.cbcmoreshells.index.CBCMSMunitionPropertiesHandlers;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.FuzedRackedProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public class RackedTorpedoProjectile extends FuzedRackedProjectile {
    public RackedTorpedoProjectile(EntityType<? extends RackedTorpedoProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return CBCMSMunitionPropertiesHandlers.RACKED_TORPEDO.getPropertiesOf(getType()).ballistics();
    }
}
