// Stand-in for CBC More Shells' AbstractRackedRocketProjectile: a rack-launched rocket that speeds up to its steady speed while its motor burns.
package com.cainiao1053.cbcmoreshells.munitions.racked_projectile;

import com.cainiao1053.cbcmoreshells.index.CBCMSMunitionPropertiesHandlers;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.config.RackedRocketProjectileProperties;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public class AbstractRackedRocketProjectile extends FuzedRackedProjectile {
    private int burnTicks;

    public AbstractRackedRocketProjectile(EntityType<? extends AbstractRackedRocketProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return CBCMSMunitionPropertiesHandlers.RACKED_ROCKET.getPropertiesOf(getType()).ballistics();
    }

    @Override
    public void tick() {
        RackedRocketProjectileProperties properties = CBCMSMunitionPropertiesHandlers.RACKED_ROCKET.getPropertiesOf(getType());
        Vec3 velocity = getDeltaMovement();
        if (burnTicks++ < properties.thrustTime() && velocity.length() > 1e-6 && velocity.length() < properties.steadyStateVel()) {
            setDeltaMovement(velocity.normalize().scale(properties.steadyStateVel()));
        }
        super.tick();
    }
}
