/*
 * Reads a mounted cannon contraption's back and front extension lengths through Mixin field
 * accessors, using the field names as written rather than remapped.
 */
package com.brabefen.taov.weapons.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;

@Mixin(AbstractMountedCannonContraption.class)
public interface AbstractMountedCannonContraptionAccessor {
    @Accessor(value = "backExtensionLength", remap = false)
    int taov$getBackExtensionLength();

    @Accessor(value = "frontExtensionLength", remap = false)
    int taov$getFrontExtensionLength();
}
