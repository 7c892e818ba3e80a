// Stand-in for Shaolib Munitions' MunitionFuzeItem: a fuze item; its stack settings decide when a fuzed projectile goes off.
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public abstract class MunitionFuzeItem extends Item {
    protected MunitionFuzeItem(Properties properties) {
        super(properties);
    }

    /** Ticks from impact to detonation, or -1 when an impact does not set the fuze off. */
    public abstract int impactDelayTicks(ItemStack fuze);

    /** Whether the fuze sets off in flight at the projectile's current state. */
    public boolean triggersInFlight(ItemStack fuze, ServerLevel level, ProjectileInstance projectile) {
        return false;
    }
}
