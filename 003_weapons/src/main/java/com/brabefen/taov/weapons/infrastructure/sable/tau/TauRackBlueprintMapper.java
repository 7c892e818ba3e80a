/*
 * Stores a TAU rack's linked view source as a blueprint block ref when saving, and rewrites it to
 * the mapped placed position after load. Racks with no link, or whose source is outside the
 * blueprint, keep the default tag unchanged, and the load step then leaves them as loaded.
 */
package com.brabefen.taov.weapons.infrastructure.sable.tau;

import com.brabefen.taov.weapons.content.tau.TauRackBlockEntity;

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

public final class TauRackBlueprintMapper implements SableBlueprintBlockMapper {
    private static final String LINKED_VIEW_SOURCE_REF = "taov_weapons:tau_rack_linked_view_source_ref";

    @Override
    public @Nullable CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag defaultTag) {
        if (defaultTag == null || !(context.blockEntity() instanceof TauRackBlockEntity tauRack)) {
            return defaultTag;
        }

        BlockPos linkedViewSource = tauRack.linkedViewSource();
        // BlockPos.ZERO is treated as no link, so nothing is added.
        if (linkedViewSource.equals(BlockPos.ZERO)) {
            return defaultTag;
        }

        Optional<BlueprintBlockRef> ref = context.blockRef(linkedViewSource);
        // Empty when the source block is not part of the blueprint. The event's bound expansion is
        // what normally brings it in.
        if (ref.isEmpty()) {
            return defaultTag;
        }

        // Copies so the ref is added without changing the caller's defaultTag.
        CompoundTag tag = defaultTag.copy();
        tag.put(LINKED_VIEW_SOURCE_REF, BlueprintRefTags.write(ref.get()));
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(
            BlueprintBlockPlaceContext context,
            BlockEntity blockEntity,
            CompoundTag loadedTag
    ) {
        if (!(blockEntity instanceof TauRackBlockEntity tauRack)) {
            return;
        }

        // Tags without the ref, including those saved with no link, leave the rack exactly as the
        // default load set it.
        Optional<BlueprintBlockRef> ref = BlueprintRefTags.read(loadedTag, LINKED_VIEW_SOURCE_REF);
        if (ref.isEmpty()) {
            return;
        }

        BlockPos mapped = context.mapBlock(ref.get());
        // An unmappable ref sets the source to BlockPos.ZERO, the same value save treats as
        // unlinked, and setChanged marks the rack for saving.
        tauRack.setLinkedViewSource(mapped == null ? BlockPos.ZERO : mapped);
        tauRack.setChanged();
    }
}
