// Stand-in for Shaolib's BlockMassSnapshot: a block as it was when taken, with its mass when known.
package com.brabefen.shaolib.api.block;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public record BlockMassSnapshot(BlockPos blockPos, BlockState blockState, Optional<UUID> bodyId, OptionalDouble mass) {
    /** Mass from hardness: 1 + destroy speed; unbreakable blocks (negative speed) and air have none. */
    public static BlockMassSnapshot of(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        float hardness = state.getDestroySpeed(level, pos);
        OptionalDouble mass = state.isAir() || hardness < 0.0F ? OptionalDouble.empty() : OptionalDouble.of(1.0D + hardness);
        return new BlockMassSnapshot(pos, state, BlockBodyResolverServices.bodyId(level, pos), mass);
    }

    public double massOrZero() {
        return mass.orElse(0.0D);
    }
}
