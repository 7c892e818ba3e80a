// Stand-in for the Sable schematic API's BlueprintSavedBlock: one block written into a blueprint.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public record BlueprintSavedBlock(BlueprintBlockRef ref, BlockPos storagePos, BlockState state,
                                  @Nullable BlockEntity blockEntity, @Nullable CompoundTag blockEntityTag) {
}
