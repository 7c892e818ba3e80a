// Stand-in for Shaolib's ModifiedExplosionBlockSnapshot: one block an explosion removed, as it was before.
package com.brabefen.shaolib.api.explosion;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record ModifiedExplosionBlockSnapshot(BlockPos blockPos, BlockState blockState, Optional<UUID> bodyId, OptionalDouble mass) {
}
