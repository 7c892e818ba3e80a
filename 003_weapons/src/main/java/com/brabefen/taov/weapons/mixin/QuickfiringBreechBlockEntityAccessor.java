/*
 * Mixin accessor that exposes the quickfiring breech block entity's remaining loading cooldown as
 * an integer tick count for reading.
 */
package com.brabefen.taov.weapons.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.QuickfiringBreechBlockEntity;

@Mixin(QuickfiringBreechBlockEntity.class)
public interface QuickfiringBreechBlockEntityAccessor {
    @Accessor("loadingCooldown")
    int taov$getLoadingCooldown();
}
