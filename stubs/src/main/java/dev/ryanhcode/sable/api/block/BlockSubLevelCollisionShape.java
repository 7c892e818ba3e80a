// Stand-in for Sable's BlockSubLevelCollisionShape: lets a block give a different collision shape on sub-levels.
package dev.ryanhcode.sable.api.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockSubLevelCollisionShape {
    /** By default the block's ordinary collision shape. */
    default VoxelShape getSubLevelCollisionShape(BlockGetter blockGetter, BlockState state) {
        return state.getCollisionShape(blockGetter, BlockPos.ZERO);
    }
}
