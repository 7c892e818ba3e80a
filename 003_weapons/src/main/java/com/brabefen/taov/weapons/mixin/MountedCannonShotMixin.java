package com.brabefen.taov.weapons.mixin;

import com.brabefen.taov.weapons.mixinduck.CannonMountAccessDuck;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/**
 * Records every shot a mounted cannon launches on the mount that controls it, so the mount's shot
 * sequence rises (tryFire sees the shot) and its HUD snapshot is published. Controllers that are
 * not CannonMountAccessDuck, such as fixed mounts, are left alone.
 */
@Pseudo
@Mixin(AbstractMountedCannonContraption.class)
public abstract class MountedCannonShotMixin {

    /**
     * TAIL, so only a projectile already added to the level counts; remap = false because launch
     * belongs to the cannon mod.
     */
    @Inject(method = "launch", at = @At("TAIL"), remap = false)
    private void taov$recordShotOnMount(ServerLevel level, PitchOrientedContraptionEntity entity, Entity projectile, double speed,
                                        CallbackInfo ci) {
        if (entity.getController() instanceof CannonMountAccessDuck mount) {
            mount.taov$recordSuccessfulShot();
        }
    }
}
