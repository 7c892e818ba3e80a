// Stand-in for Create's HorizontalKineticBlock: a kinetic block facing one of the four horizontal directions; subclasses say which axis turns and where shafts attach.
package com.simibubi.create.content.kinetics.base;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * No rotate override here, so a wrench's state.rotate keeps the facing, unlike Create, where this
 * class turns HORIZONTAL_FACING with the rotation.
 */
public abstract class HorizontalKineticBlock extends Block {
    public static final DirectionProperty HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected HorizontalKineticBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HORIZONTAL_FACING, Direction.NORTH));
    }

    /** Decodes to this block itself. */
    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(properties -> this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HORIZONTAL_FACING);
    }

    /** Faces away from the placing player. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Neighbouring shafts are ignored, unlike Create, where a single adjacent shaft picks the
        // facing unless the player sneaks.
        return defaultBlockState().setValue(HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }

    public abstract Direction.Axis getRotationAxis(BlockState state);

    public abstract boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face);
}
