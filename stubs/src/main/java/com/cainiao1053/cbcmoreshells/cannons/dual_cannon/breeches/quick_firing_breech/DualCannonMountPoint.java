// Stand-in for CBC More Shells' DualCannonMountPoint: loading dual cannon shells into a mounted dual cannon.
package com.cainiao1053.cbcmoreshells.cannons.dual_cannon.breeches.quick_firing_breech;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedDualCannonContraption;
import com.cainiao1053.cbcmoreshells.cannons.dual_cannon.IDualCannonBlockEntity;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.DualCannonProjectileBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public final class DualCannonMountPoint {
    private DualCannonMountPoint() {
    }

    /** Loads one shell into the first empty cell from the start position forward; returns what is left. */
    public static ItemStack dualCannonInsert(ItemStack stack, boolean simulate, MountedDualCannonContraption cannon, PitchOrientedContraptionEntity contraption) {
        if (!(stack.getItem() instanceof BlockItem item) || !(item.getBlock() instanceof DualCannonProjectileBlock<?> projectile)) {
            return stack;
        }
        for (BlockPos pos = cannon.getStartPos(); cannon.presentBlockEntities.get(pos) instanceof IDualCannonBlockEntity cell;
             pos = pos.relative(cannon.initialOrientation())) {
            if (cell.cannonBehavior().isEmpty()) {
                if (!simulate) {
                    cell.cannonBehavior().loadBlock(projectile.getHandloadingInfo(stack, pos, cannon.initialOrientation(), contraption.registryAccess()));
                }
                return stack.copyWithCount(stack.getCount() - 1);
            }
        }
        return stack;
    }
}
