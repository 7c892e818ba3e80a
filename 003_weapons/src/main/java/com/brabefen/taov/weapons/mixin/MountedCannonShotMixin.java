package com.brabefen.taov.weapons.mixin;

import com.brabefen.taov.weapons.mixinduck.CannonMountAccessDuck;
import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedDualCannonContraption;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/**
 * Records every shot a mounted cannon fires on the mount that controls it, so the mount's shot
 * sequence rises (tryFire sees the shot) and its HUD snapshot is published. Controllers that are
 * not CannonMountAccessDuck, such as fixed mounts, are left alone.
 */
@Pseudo
@Mixin({MountedBigCannonContraption.class, MountedAutocannonContraption.class, MountedDualCannonContraption.class})
public abstract class MountedCannonShotMixin {

    /**
     * TAIL of each cannon's fireShot, which returns early when it can't fire, so only a projectile
     * already added to the level counts; remap = false because fireShot belongs to the cannon mods.
     */
    @Inject(method = "fireShot", at = @At("TAIL"), remap = false)
    private void taov$recordShotOnMount(ServerLevel level, PitchOrientedContraptionEntity entity, CallbackInfo ci) {
        if (entity.getController() instanceof CannonMountAccessDuck mount) {
            mount.taov$recordSuccessfulShot();
        }
    }
}
