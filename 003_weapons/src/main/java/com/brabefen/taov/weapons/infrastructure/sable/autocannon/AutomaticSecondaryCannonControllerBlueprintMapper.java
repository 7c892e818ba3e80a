/*
 * Carries a controller's linked mount positions through Sable blueprints as blueprint block
 * references instead of raw positions. save stores the references on a copy of the default tag,
 * and afterLoadBlockEntity maps each one to its position at the placed copy and replaces the
 * controller's links.
 */
package com.brabefen.taov.weapons.infrastructure.sable.autocannon;

import com.brabefen.taov.weapons.content.autocannon.AutomaticSecondaryCannonControllerBlockEntity;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.compat.BlueprintRefTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class AutomaticSecondaryCannonControllerBlueprintMapper implements SableBlueprintBlockMapper {
    /**
     * A namespaced key holding a list of compound tags, one per reference.
     */
    private static final String LINKED_MOUNT_REFS = "taov_weapons:automatic_secondary_cannon_controller_linked_mount_refs";

    @Override
    public @Nullable CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag defaultTag) {
        // A null default tag or any other block entity passes through unchanged.
        if (defaultTag == null || !(context.blockEntity() instanceof AutomaticSecondaryCannonControllerBlockEntity controller)) {
            return defaultTag;
        }

        ListTag refs = new ListTag();
        for (BlockPos linkedMount : controller.linkedMounts()) {
            // Links with no block reference are left out, so a controller with three links where
            // one cannot be resolved saves two.
            Optional<BlueprintBlockRef> ref = context.blockRef(linkedMount);
            ref.ifPresent(value -> refs.add(BlueprintRefTags.write(value)));
        }
        // The copy leaves the caller's default tag unmodified.
        CompoundTag tag = defaultTag.copy();
        tag.put(LINKED_MOUNT_REFS, refs);
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag loadedTag) {
        if (!(blockEntity instanceof AutomaticSecondaryCannonControllerBlockEntity controller)
                || !loadedTag.contains(LINKED_MOUNT_REFS, Tag.TAG_LIST)) {
            return;
        }

        ListTag refs = loadedTag.getList(LINKED_MOUNT_REFS, Tag.TAG_COMPOUND);
        List<BlockPos> mappedPositions = new ArrayList<>();
        for (int index = 0; index < refs.size(); index++) {
            // BlueprintRefTags.read takes a parent tag and a key, so each list entry is wrapped
            // under "ref" to reuse it.
            CompoundTag wrapped = new CompoundTag();
            wrapped.put("ref", refs.getCompound(index));
            Optional<BlueprintBlockRef> ref = BlueprintRefTags.read(wrapped, "ref");
            if (ref.isEmpty()) {
                continue;
            }
            // References that map to null are dropped, and mapped positions are stored as
            // immutable copies.
            BlockPos mapped = context.mapBlock(ref.orElseThrow());
            if (mapped != null) {
                mappedPositions.add(mapped.immutable());
            }
        }
        // Links are replaced even if the list is empty; if every reference fails to map, the
        // controller ends up with no links.
        controller.setLinkedMounts(mappedPositions);
        controller.setChanged();
    }
}
