// Stand-in for CBC More Shells' FuzedDualCannonProjectile: a dual cannon shell carrying a fuze item.
package com.cainiao1053.cbcmoreshells.munitions.dual_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FuzedDualCannonProjectile extends AbstractDualCannonProjectile {
    protected ItemStack fuze = ItemStack.EMPTY;

    public FuzedDualCannonProjectile(EntityType<? extends FuzedDualCannonProjectile> type, Level level) {
        super(type, level);
    }

    public void setFuze(ItemStack stack) {
        fuze = stack.copy();
    }

    public ItemStack getFuze() {
        return fuze;
    }
}
