/*
 * Mixin accessor that exposes the fuze item stack stored in the big cannon fuzed projectile
 * without mapping remaps.
 */
package com.brabefen.taov.weapons.mixin;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBigCannonProjectile;

@Mixin(FuzedBigCannonProjectile.class)
public interface FuzedBigCannonProjectileAccessor {
    @Accessor(value = "fuze", remap = false)
    ItemStack taov$getFuze();
}
