// Stand-in for CBC More Shells' NormalAPShellProjectile: the dual cannon armour-piercing shell.
package com.cainiao1053.cbcmoreshells.munitions.dual_cannon.normal_ap_shell;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.FuzedDualCannonProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class NormalAPShellProjectile extends FuzedDualCannonProjectile {
    public NormalAPShellProjectile(EntityType<? extends NormalAPShellProjectile> type, Level level) {
        super(type, level);
    }
}
