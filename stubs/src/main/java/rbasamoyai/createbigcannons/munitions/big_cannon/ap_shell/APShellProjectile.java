// Stand-in for CBC's APShellProjectile: the armour-piercing shell.
package rbasamoyai.createbigcannons.munitions.big_cannon.ap_shell;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBigCannonProjectile;

public class APShellProjectile extends FuzedBigCannonProjectile {
    public APShellProjectile(EntityType<? extends APShellProjectile> type, Level level) {
        super(type, level);
    }
}
