/*
 * Lets each player answer whether it ignores sub-level collisions, using
 * SubLevelCollisionIgnoreService as the source of the answer.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.taov.core.foundation.runtime.sublevel.SubLevelCollisionIgnoreService;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
public abstract class PlayerSubLevelCollisionBypassMixin implements EntityMovementExtension {

    /**
     * The answer is looked up on every call, so changes in the service take effect immediately.
     */
    @Override
    public boolean sable$ignoresSubLevelCollisions() {
        return SubLevelCollisionIgnoreService.isIgnored((Entity) (Object) this);
    }
}
