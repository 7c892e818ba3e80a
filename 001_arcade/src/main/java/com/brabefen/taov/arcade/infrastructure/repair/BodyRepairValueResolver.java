/*
 * Scores a single block of a body's model for repair from the level, the block's model-space
 * position, its state and its block entity tag, if it has one.
 */
package com.brabefen.taov.arcade.infrastructure.repair;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BodyRepairValueResolver {

    /**
     * DEFAULT ignores every argument and returns 1.0, so every block weighs the same.
     */
    BodyRepairValueResolver DEFAULT = (level, modelPos, state, blockEntityTag) -> 1.0;

    double value(ServerLevel level, BlockPos modelPos, BlockState state, Optional<CompoundTag> blockEntityTag);
}
