/*
 * Carries a Hellfire rack's link to its director through blueprint save and placement. On save,
 * the director position becomes a blueprint block reference, stored under an extra key in a copy
 * of the default tag. After the placed block entity loads, that reference is mapped to the placed
 * position and written back to the rack. With no link or no reference, the default tag passes
 * through unchanged.
 */
package com.brabefen.taov.weapons.infrastructure.sable.hellfire;

import com.brabefen.taov.weapons.content.hellfire.HellFireRackBlockEntity;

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

/**
 * Blueprint mapper for {@link HellFireRackBlockEntity}.
 */
public final class HellFireRackBlueprintMapper implements SableBlueprintBlockMapper {

    private static final String LINKED_DIRECTOR_REF = "taov_weapons:hellfire_rack_linked_director_ref";

    @Override
    @Nullable
    public CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag defaultTag) {
        if (defaultTag == null || !(context.blockEntity() instanceof HellFireRackBlockEntity rack)) {
            return defaultTag;
        }

        BlockPos directorPos = rack.linkedDirector();
        // BlockPos.ZERO marks an unlinked rack, so there is nothing to reference.
        if (directorPos.equals(BlockPos.ZERO)) {
            return defaultTag;
        }

        // When the context yields no reference for the director, no extra key is written and the
        // default tag is returned as given.
        Optional<BlueprintBlockRef> directorRef = context.blockRef(directorPos);
        if (directorRef.isEmpty()) {
            return defaultTag;
        }

        // Copying leaves the caller's default tag unmodified.
        CompoundTag tag = defaultTag.copy();
        tag.put(LINKED_DIRECTOR_REF, BlueprintRefTags.write(directorRef.orElseThrow()));
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag loadedTag) {
        if (!(blockEntity instanceof HellFireRackBlockEntity rack)) {
            return;
        }

        // A tag saved without the key leaves the rack's loaded link as it is.
        Optional<BlueprintBlockRef> directorRef = BlueprintRefTags.read(loadedTag, LINKED_DIRECTOR_REF);
        if (directorRef.isEmpty()) {
            return;
        }

        BlockPos mapped = context.mapBlock(directorRef.orElseThrow());
        // A reference the placement cannot map clears the link to ZERO rather than keeping the
        // saved position.
        rack.setLinkedDirector(mapped == null ? BlockPos.ZERO : mapped);
        // Marks the block entity dirty so the remapped link is saved.
        rack.setChanged();
    }
}
