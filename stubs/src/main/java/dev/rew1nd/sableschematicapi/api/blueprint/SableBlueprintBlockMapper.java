// Stand-in for the Sable schematic API's block mapper: adjusts a block entity's data when a blueprint is saved and placed.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jetbrains.annotations.Nullable;

public interface SableBlueprintBlockMapper {
    /** The tag to store for the block entity (null stores none); defaultTag is its own saved data. */
    default @Nullable CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag defaultTag) {
        return defaultTag;
    }

    /** Runs on the stored tag before the placed block entity loads it. */
    default void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
    }

    /** Runs after the placed block entity loaded the tag. */
    default void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag loadedTag) {
    }
}
