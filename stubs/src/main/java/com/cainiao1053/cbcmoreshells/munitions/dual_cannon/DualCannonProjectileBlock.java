// Stand-in for CBC More Shells' DualCannonProjectileBlock: a one-block dual cannon shell; loaded as a structure block and fired as its entity type.
package com.cainiao1053.cbcmoreshells.munitions.dual_cannon;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public abstract class DualCannonProjectileBlock<T extends AbstractDualCannonProjectile> extends DirectionalBlock {
    protected DualCannonProjectileBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    public abstract EntityType<? extends T> getAssociatedEntityType();

    public boolean isComplete(List<StructureTemplate.StructureBlockInfo> blocks, Direction direction) {
        return !blocks.isEmpty();
    }

    public StructureTemplate.StructureBlockInfo getHandloadingInfo(ItemStack stack, BlockPos localPos, Direction cannonOrientation, HolderLookup.Provider lookup) {
        return new StructureTemplate.StructureBlockInfo(localPos, defaultBlockState().setValue(FACING, cannonOrientation), new CompoundTag());
    }

    public ItemStack getExtractedItem(StructureTemplate.StructureBlockInfo info, HolderLookup.Provider lookup) {
        return new ItemStack(this);
    }

    public AbstractDualCannonProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> blocks) {
        return getAssociatedEntityType().create(level);
    }

    public AbstractDualCannonProjectile getProjectile(Level level, ItemStack fedStack) {
        return getAssociatedEntityType().create(level);
    }

    public AbstractDualCannonProjectile getProjectile(Level level, BlockPos pos, BlockState state) {
        return getAssociatedEntityType().create(level);
    }
}
