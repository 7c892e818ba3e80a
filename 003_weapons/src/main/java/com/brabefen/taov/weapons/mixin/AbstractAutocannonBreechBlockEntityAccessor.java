/*
 * Gives read access to the autocannon breech block entity's firingCooldown field through a Mixin
 * accessor.
 */
package com.brabefen.taov.weapons.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;

@Mixin(AbstractAutocannonBreechBlockEntity.class)
public interface AbstractAutocannonBreechBlockEntityAccessor {
    @Accessor("firingCooldown")
    int taov$getFiringCooldown();
}
