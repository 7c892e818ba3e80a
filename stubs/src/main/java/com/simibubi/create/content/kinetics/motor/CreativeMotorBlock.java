// Stand-in for Create's CreativeMotorBlock: a rotation source whose shaft sticks out of its FACING side.
package com.simibubi.create.content.kinetics.motor;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class CreativeMotorBlock extends DirectionalBlock implements IBE<CreativeMotorBlockEntity> {
    private static final MapCodec<CreativeMotorBlock> CODEC = simpleCodec(CreativeMotorBlock::new);

    public CreativeMotorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** The shaft faces the placing player. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Always faces opposite the look direction; Create's motor prefers to face a shaft it is
        // placed against, and faces the look direction when the player sneaks.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    public Class<CreativeMotorBlockEntity> getBlockEntityClass() {
        return CreativeMotorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CreativeMotorBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.MOTOR.get();
    }
}
