/*
 * Carries a player cannon controller's list of linked mounts through blueprint save and placement.
 * On save, each linked mount position becomes a blueprint reference, and the list is stored under
 * one key in a copy of the default tag. After the placed block entity loads, each stored reference
 * is mapped to its new position, and the resulting list replaces the controller's links.
 */
package com.brabefen.taov.weapons.infrastructure.sable.playercannon;

import com.brabefen.taov.weapons.content.playercannon.PlayerCannonControllerBlockEntity;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.compat.BlueprintRefTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Blueprint mapper for {@link PlayerCannonControllerBlockEntity}.
 */
public final class PlayerCannonControllerBlueprintMapper implements SableBlueprintBlockMapper {

    private static final String LINKED_MOUNT_REFS = "taov_weapons:player_cannon_controller_linked_mount_refs";

    @Override
    @Nullable
    public CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag defaultTag) {
        if (defaultTag == null || !(context.blockEntity() instanceof PlayerCannonControllerBlockEntity controller)) {
            return defaultTag;
        }

        ListTag mountRefs = new ListTag();
        // Each mount with no ref is dropped on its own. If none remain, an empty list is written so
        // the placed controller drops its links; an unlinked controller keeps the default tag.
        for (BlockPos mountPos : controller.linkedMounts()) {
            context.blockRef(mountPos).ifPresent(ref -> mountRefs.add(BlueprintRefTags.write(ref)));
        }

        // For example, three mounts with one lacking a reference save a two-entry list. Zero
        // mounts return the default tag with no key.
        if (controller.linkedMounts().isEmpty()) {
            return defaultTag;
        }

        // The copy keeps the caller's default tag unmodified.
        CompoundTag tag = defaultTag.copy();
        tag.put(LINKED_MOUNT_REFS, mountRefs);
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag loadedTag) {
        if (!(blockEntity instanceof PlayerCannonControllerBlockEntity controller)) {
            return;
        }

        // 9 = list tag, 10 = compound tag
        if (!loadedTag.contains(LINKED_MOUNT_REFS, 9)) {
            return;
        }

        // If the stored list does not hold compounds, getList returns an empty list, and the
        // controller ends up with no mounts.
        ListTag mountRefs = loadedTag.getList(LINKED_MOUNT_REFS, 10);
        List<BlockPos> mapped = new ArrayList<>();
        for (int i = 0; i < mountRefs.size(); i++) {
            // BlueprintRefTags reads by key, so wrap each list entry in a compound
            CompoundTag refTag = new CompoundTag();
            refTag.put("ref", mountRefs.getCompound(i));
            BlueprintRefTags.read(refTag, "ref").ifPresent(ref -> {
                BlockPos mappedPos = context.mapBlock(ref);
                if (mappedPos != null) {
                    // References that fail to read or map are skipped, so the placed list can be
                    // shorter than the saved one. immutable() keeps each stored position
                    // independent of any mutable instance mapBlock returns.
                    mapped.add(mappedPos.immutable());
                }
            });
        }

        // The mapped list replaces the links wholesale, even when empty. This is how a save with
        // no usable mount refs clears the controller's links.
        controller.setLinkedMounts(mapped);
        controller.setChanged();
    }
}
