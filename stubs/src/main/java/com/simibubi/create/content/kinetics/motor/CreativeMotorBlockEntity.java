// Stand-in for Create's CreativeMotorBlockEntity: the creative motor's generator, turning at Create's default speed.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends KineticBlockEntity {
    /** Create's default motor speed, in rpm: 16 rpm on a portal of stress impact 256 gives the helm its 4096. */
    private static final float DEFAULT_SPEED = 16.0F;

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        speed = DEFAULT_SPEED;
    }

    /** A generator turns by itself: it takes no speed from a neighbouring motor. */
    @Override
    protected float receivedSpeed() {
        return speed;
    }
}
