// Stand-in for CBC's AutocannonBreechBlock: the back end of an autocannon; a round used on it goes into its input buffer.
package rbasamoyai.createbigcannons.cannons.autocannon.breech;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;

public class AutocannonBreechBlock extends Block implements IBE<AutocannonBreechBlockEntity> {
    private static final MapCodec<AutocannonBreechBlock> CODEC = simpleCodec(AutocannonBreechBlock::new);

    public AutocannonBreechBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** One held round goes to the back of the input buffer; anything else passes. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof AutocannonAmmoItem) || !(level.getBlockEntity(pos) instanceof AutocannonBreechBlockEntity breech)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide()) {
            breech.getInputBuffer().add(stack.split(1));
            breech.setChanged();
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    public Class<AutocannonBreechBlockEntity> getBlockEntityClass() {
        return AutocannonBreechBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends AutocannonBreechBlockEntity> getBlockEntityType() {
        return CBCBlockEntities.AUTOCANNON_BREECH.get();
    }
}
