// Stand-in for CBC More Shells' AbstractBouncingProjectile: a rack-launched bouncing bomb.
package com.cainiao1053.cbcmoreshells.munitions.racked_projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractBouncingProjectile extends FuzedRackedProjectile {
    public AbstractBouncingProjectile(EntityType<? extends AbstractBouncingProjectile> type, Level level) {
        super(type, level);
    }
}
