// Stand-in for the Sable schematic API's save event: extra data stored in the blueprint under the event's id.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface SableBlueprintEvent {
    ResourceLocation id();

    /** Runs before any block is saved; may grow the frames' bounds. */
    default void onSaveBeforeBlocks(BlueprintSaveSession session, CompoundTag data) {
    }

    /** Runs after all blocks are saved; data is stored in the blueprint's global extra data. */
    default void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
    }
}
