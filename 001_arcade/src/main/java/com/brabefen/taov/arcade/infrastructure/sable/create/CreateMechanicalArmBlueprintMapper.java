/*
 * Rewrites a mechanical arm's interaction points so they survive being stored in a blueprint and
 * placed elsewhere. On save, each point's arm-relative Pos is resolved to a block in the blueprint
 * and tagged with a reference to it. Before load, each reference is mapped to the placed block and
 * turned back into a Pos relative to the storage position. After load, the block entity is marked
 * changed. Save and load both reset the arm's runtime state through clearRuntimeState.
 */
package com.brabefen.taov.arcade.infrastructure.sable.create;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.compat.BlueprintRefTags;

import java.util.Optional;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class CreateMechanicalArmBlueprintMapper implements SableBlueprintBlockMapper {
    private static final String INTERACTION_POINTS = "InteractionPoints";
    private static final String POS = "Pos";
    private static final String HELD_ITEM = "HeldItem";
    private static final String PHASE = "Phase";
    private static final String TARGET_POINT_INDEX = "TargetPointIndex";
    private static final String MOVEMENT_PROGRESS = "MovementProgress";
    private static final String BLUEPRINT_TARGET_REF = "taov_arcade:mechanical_arm_target_ref";

    @Override
    @Nullable
    public CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag defaultTag) {
        // Without a tag or an arm block entity there is nothing to rewrite, so the default tag
        // passes through unchanged.
        if (defaultTag == null || !(context.blockEntity() instanceof ArmBlockEntity)) {
            return defaultTag;
        }
        CompoundTag tag = defaultTag.copy();
        tag.put(INTERACTION_POINTS, saveInteractionPoints(context, tag));
        clearRuntimeState(tag);
        return tag;
    }

    @Override
    public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
        var source = tag.getList(INTERACTION_POINTS, Tag.TAG_COMPOUND);
        ListTag mapped = new ListTag();
        for (Tag element : source) {
            if (!(element instanceof CompoundTag pointTag)) {
                continue;
            }
            CompoundTag point = pointTag.copy();
            var ref = BlueprintRefTags.read(point, BLUEPRINT_TARGET_REF);
            // The blueprint-only key is removed before the arm reads the tag.
            point.remove(BLUEPRINT_TARGET_REF);
            if (ref.isPresent()) {
                BlockPos targetPos = context.mapBlock(ref.get());
                // A reference with no mapped block drops the point. Points that carry no reference
                // keep their original Pos.
                if (targetPos == null) {
                    continue;
                }
                // Example: with storage position (100, 70, 50) and a reference mapped to (102, 70,
                // 49), the stored Pos becomes (2, 0, -1).
                point.put(POS, NbtUtils.writeBlockPos(targetPos.subtract(context.storagePos())));
            }
            mapped.add(point);
        }
        tag.put(INTERACTION_POINTS, mapped);
        clearRuntimeState(tag);
    }

    @Override
    public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag loadedTag) {
        if (blockEntity instanceof ArmBlockEntity) {
            // setChanged marks the arm's data as modified, so the rewritten points and the reset
            // state are saved with the chunk.
            blockEntity.setChanged();
        }
    }

    private static ListTag saveInteractionPoints(BlueprintBlockSaveContext context, CompoundTag tag) {
        var source = tag.getList(INTERACTION_POINTS, Tag.TAG_COMPOUND);
        ListTag mapped = new ListTag();
        for (Tag element : source) {
            if (!(element instanceof CompoundTag pointTag)) {
                continue;
            }
            CompoundTag point = pointTag.copy();
            // Any reference already in the source tag is discarded, so each kept point carries
            // only the one resolved below.
            point.remove(BLUEPRINT_TARGET_REF);
            Optional<BlockPos> relativePos = NbtUtils.readBlockPos(point, POS);
            if (relativePos.isEmpty()) {
                continue;
            }
            // Example: storage position (10, 64, 10) and Pos (2, 0, -1) give target (12, 64, 9).
            // That block must itself be in the blueprint to yield a reference, otherwise the point
            // is dropped.
            BlockPos targetStoragePos = context.storagePos().offset(relativePos.get());
            Optional<BlueprintBlockRef> targetRef = context.blockRef(targetStoragePos);
            if (targetRef.isEmpty()) {
                continue;
            }
            point.put(BLUEPRINT_TARGET_REF, BlueprintRefTags.write(targetRef.get()));
            mapped.add(point);
        }
        return mapped;
    }

    /**
     * Removes the held item and sets the phase to SEARCH_INPUTS, the target index to -1 and
     * movement progress to 0. The arm therefore starts from the searching phase instead of the
     * state it had when saved.
     */
    private static void clearRuntimeState(CompoundTag tag) {
        tag.remove(HELD_ITEM);
        NBTHelper.writeEnum(tag, PHASE, ArmBlockEntity.Phase.SEARCH_INPUTS);
        tag.putInt(TARGET_POINT_INDEX, -1);
        tag.putFloat(MOVEMENT_PROGRESS, 0.0F);
    }
}
