/*
 * Mixin accessor that reads the fuze item stack held by the dual cannon fuzed projectile, with
 * name remapping turned off.
 */
package com.brabefen.taov.weapons.mixin;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.FuzedDualCannonProjectile;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FuzedDualCannonProjectile.class)
public interface FuzedDualCannonProjectileAccessor {
    @Accessor(value = "fuze", remap = false)
    ItemStack taov$getFuze();
}
