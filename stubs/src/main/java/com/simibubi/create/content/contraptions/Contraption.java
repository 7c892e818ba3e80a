// Stand-in for Create's Contraption: the blocks a moving structure carries; here a view over block entities left in place in the level.
package com.simibubi.create.content.contraptions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class Contraption {
    /** The structure's block entities by position. */
    public final Map<BlockPos, BlockEntity> presentBlockEntities = new LinkedHashMap<>();
    protected BlockPos startPos = BlockPos.ZERO;

    public BlockPos getStartPos() {
        return startPos;
    }
}
