// Stand-in for Shaolib Munitions' TimedFuzeItem: goes off once the projectile has flown a set number of ticks.
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public class TimedFuzeItem extends MunitionFuzeItem {
    public static final DataComponentType<Integer> TIME_TICKS = DataComponentType.<Integer>builder().build();

    public TimedFuzeItem(Properties properties) {
        super(properties);
    }

    public static void setTimeTicks(ItemStack stack, int ticks) {
        stack.set(TIME_TICKS, ticks);
    }

    public static int timeTicks(ItemStack stack) {
        return stack.getOrDefault(TIME_TICKS, 20);
    }

    /** A timed fuze ignores impacts; the projectile stays where it struck until the time is up. */
    @Override
    public int impactDelayTicks(ItemStack fuze) {
        return -1;
    }

    @Override
    public boolean triggersInFlight(ItemStack fuze, ServerLevel level, ProjectileInstance projectile) {
        return projectile.ageTicks() >= timeTicks(fuze);
    }
}
