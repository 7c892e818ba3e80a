// Stand-in for Shaolib Munitions' FuzedMunitionState: a projectile state that can carry a fuze and count down to detonation.
package com.brabefen.shaolib.munitions.fuze;

import net.minecraft.world.item.ItemStack;

public interface FuzedMunitionState {
    /** Replaces the installed fuze with a copy of the stack. */
    void installFuze(ItemStack fuze);

    ItemStack fuze();

    void setFuzeTriggered(boolean triggered);

    boolean fuzeTriggered();

    /** Ticks left once triggered; detonation happens when it reaches 0. */
    void setFuzeCountdownTicks(int ticks);

    int fuzeCountdownTicks();
}
