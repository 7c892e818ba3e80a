// Stand-in for Create's KineticBlockEntity: a block entity in a rotation network, ticked once per level tick.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * No rotation network is simulated; the method exists so mixins can hook the per-tick update.
     */
    public void tick() {
    }
}
