/*
 * An empty mixin on the fixed cannon mount block that adds no members or injections.
 */
package com.brabefen.taov.weapons.mixin;

import org.spongepowered.asm.mixin.Mixin;

import rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount.FixedCannonMountBlock;

@Mixin(FixedCannonMountBlock.class)
public abstract class FixedCannonMountLoadedMixin {
}
