// Stand-in for CBC's CannonMountBlock: the cannon mount; it faces one horizontal way, and its vertical direction is the side it stands on (the cannon sits two blocks the other way).
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;

public class CannonMountBlock extends Block implements IBE<CannonMountBlockEntity> {
    private static final MapCodec<CannonMountBlock> CODEC = simpleCodec(CannonMountBlock::new);

    public CannonMountBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.VERTICAL_DIRECTION, Direction.DOWN));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.VERTICAL_DIRECTION);
    }

    /** Faces the placing player; stands on the floor, or hangs from a ceiling clicked from below. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite())
                .setValue(BlockStateProperties.VERTICAL_DIRECTION, context.getClickedFace() == Direction.DOWN ? Direction.UP : Direction.DOWN);
    }

    @Override
    public Class<CannonMountBlockEntity> getBlockEntityClass() {
        return CannonMountBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CannonMountBlockEntity> getBlockEntityType() {
        return CBCBlockEntities.CANNON_MOUNT.get();
    }
}
