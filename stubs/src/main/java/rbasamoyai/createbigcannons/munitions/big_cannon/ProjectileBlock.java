// Stand-in for CBC's ProjectileBlock: a one-block big cannon shell; loaded into a cannon as a structure block and fired as its entity type.
package rbasamoyai.createbigcannons.munitions.big_cannon;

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

public abstract class ProjectileBlock<T extends AbstractBigCannonProjectile> extends DirectionalBlock {
    protected ProjectileBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    public abstract EntityType<? extends T> getAssociatedEntityType();

    /** A one-block shell is complete once its block is there. */
    public boolean isComplete(List<StructureTemplate.StructureBlockInfo> blocks, Direction direction) {
        return !blocks.isEmpty();
    }

    /** The block a hand-loaded shell becomes inside the cannon, facing along it. */
    public StructureTemplate.StructureBlockInfo getHandloadingInfo(ItemStack stack, BlockPos localPos, Direction cannonOrientation, HolderLookup.Provider lookup) {
        return new StructureTemplate.StructureBlockInfo(localPos, defaultBlockState().setValue(FACING, cannonOrientation), new CompoundTag());
    }

    /** The item a loaded shell turns back into when taken out. */
    public ItemStack getExtractedItem(StructureTemplate.StructureBlockInfo info, HolderLookup.Provider lookup) {
        return new ItemStack(this);
    }

    public AbstractBigCannonProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> blocks) {
        return getAssociatedEntityType().create(level);
    }

    public AbstractBigCannonProjectile getProjectile(Level level, ItemStack fedStack) {
        return getAssociatedEntityType().create(level);
    }

    public AbstractBigCannonProjectile getProjectile(Level level, BlockPos pos, BlockState state) {
        return getAssociatedEntityType().create(level);
    }
}
