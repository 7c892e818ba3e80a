/*
 * Keeps a gun ammo block's link to its gun across Sable blueprints. It saves the gun position as a
 * blueprint block reference and resolves it to the new position on placement, with BlockPos.ZERO
 * meaning no link on both paths.
 */
package com.brabefen.taov.weapons.infrastructure.sable.gun;

import com.brabefen.taov.weapons.content.gun.GunAmmoBlockEntity;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.compat.BlueprintRefTags;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class GunAmmoBlueprintMapper implements SableBlueprintBlockMapper {
    private static final String LINKED_GUN_REF = "taov_weapons:gun_ammo_linked_gun_ref";

    @Override
    public @Nullable CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag defaultTag) {
        if (defaultTag == null || !(context.blockEntity() instanceof GunAmmoBlockEntity gunAmmo)) {
            return defaultTag;
        }

        BlockPos linkedGun = gunAmmo.linkedGun();
        // ZERO stands for no linked gun, so nothing extra is written.
        if (linkedGun.equals(BlockPos.ZERO)) {
            return defaultTag;
        }

        Optional<BlueprintBlockRef> ref = context.blockRef(linkedGun);
        // If the gun has no block reference, the default tag is returned unchanged and no link is
        // stored.
        if (ref.isEmpty()) {
            return defaultTag;
        }

        // The copy leaves the caller's default tag unmodified.
        CompoundTag tag = defaultTag.copy();
        tag.put(LINKED_GUN_REF, BlueprintRefTags.write(ref.get()));
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag loadedTag) {
        if (!(blockEntity instanceof GunAmmoBlockEntity gunAmmo)) {
            return;
        }

        Optional<BlueprintBlockRef> ref = BlueprintRefTags.read(loadedTag, LINKED_GUN_REF);
        // With no stored reference, the link stays as the block entity loaded it.
        if (ref.isEmpty()) {
            return;
        }

        BlockPos mapped = context.mapBlock(ref.get());
        // A reference that cannot be mapped clears the link to ZERO instead of keeping the source
        // position.
        gunAmmo.setLinkedGun(mapped == null ? BlockPos.ZERO : mapped);
        gunAmmo.setChanged();
    }
}
