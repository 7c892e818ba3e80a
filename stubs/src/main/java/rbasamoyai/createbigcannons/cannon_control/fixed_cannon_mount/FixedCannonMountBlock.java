// Stand-in for CBC's FixedCannonMountBlock: the block of a fixed cannon mount, facing where the cannon points.
package rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;

public class FixedCannonMountBlock extends DirectionalBlock implements IBE<FixedCannonMountBlockEntity> {
    private static final MapCodec<FixedCannonMountBlock> CODEC = simpleCodec(FixedCannonMountBlock::new);

    public FixedCannonMountBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public Class<FixedCannonMountBlockEntity> getBlockEntityClass() {
        return FixedCannonMountBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FixedCannonMountBlockEntity> getBlockEntityType() {
        return CBCBlockEntities.FIXED_CANNON_MOUNT.get();
    }
}
