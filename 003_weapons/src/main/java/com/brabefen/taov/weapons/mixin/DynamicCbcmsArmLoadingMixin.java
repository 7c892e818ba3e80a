/*
 * Changes what the mount point's insert method returns when a dynamic APHE shell block item is
 * loaded into a dual cannon contraption. It swaps in the result of CbcCannonLoader.insert for the
 * same stack, simulate flag and contraption entity. Any other item or cannon keeps the original
 * result.
 */
package com.brabefen.taov.weapons.mixin;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedDualCannonContraption;
import com.brabefen.taov.weapons.cannon.CbcCannonLoader;
import com.brabefen.taov.weapons.content.dynamicmunition.DynamicCbcmsApheBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.CannonMountPoint;

/**
 * Loads dynamic APHE shells into dual cannons through CbcCannonLoader, replacing the
 * result of the mount point's own insertion.
 */
@Mixin(value = CannonMountPoint.class, remap = false, priority = 1100)
public abstract class DynamicCbcmsArmLoadingMixin {
    /**
     * Hooked at RETURN, so the mount point's own insertion has already run in full before its
     * return value is replaced.
     */
    @Inject(method = "getInsertedResultAndDoSomething", at = @At("RETURN"), cancellable = true)
    private void taov$loadDynamicCbcmsShell(ItemStack stack, boolean simulate, AbstractMountedCannonContraption cannon,
                                            PitchOrientedContraptionEntity contraption,
                                            CallbackInfoReturnable<ItemStack> callback) {
        if (cannon instanceof MountedDualCannonContraption
                && stack.getItem() instanceof BlockItem blockItem
                && blockItem.getBlock() instanceof DynamicCbcmsApheBlock)
            callback.setReturnValue(CbcCannonLoader.insert(stack, simulate, contraption));
    }
}
