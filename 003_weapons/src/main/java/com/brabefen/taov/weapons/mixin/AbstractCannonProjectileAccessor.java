/*
 * Lets code outside the class call a cannon projectile's getBallisticProperties through a Mixin
 * invoker, using the method name as written (remap = false).
 */
package com.brabefen.taov.weapons.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

@Mixin(AbstractCannonProjectile.class)
public interface AbstractCannonProjectileAccessor {
    @Invoker(value = "getBallisticProperties", remap = false)
    BallisticPropertiesComponent taov$getBallisticProperties();
}
