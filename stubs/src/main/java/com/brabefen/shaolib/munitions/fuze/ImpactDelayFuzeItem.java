// Stand-in for Shaolib Munitions' ImpactDelayFuzeItem: goes off a set number of ticks after impact.
package com.brabefen.shaolib.munitions.fuze;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public class ImpactDelayFuzeItem extends MunitionFuzeItem {
    public static final DataComponentType<Integer> DELAY_TICKS = DataComponentType.<Integer>builder().build();

    public ImpactDelayFuzeItem(Properties properties) {
        super(properties);
    }

    public static void setDelayTicks(ItemStack stack, int ticks) {
        stack.set(DELAY_TICKS, ticks);
    }

    public static int delayTicks(ItemStack stack) {
        return stack.getOrDefault(DELAY_TICKS, 0);
    }

    @Override
    public int impactDelayTicks(ItemStack fuze) {
        return Math.max(0, delayTicks(fuze));
    }
}
