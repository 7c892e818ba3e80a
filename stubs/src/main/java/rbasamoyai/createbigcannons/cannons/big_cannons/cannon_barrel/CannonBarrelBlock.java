// Stand-in for CBC's cannon barrel block: one block of a big cannon's bore; a shell or powder charge used on an empty barrel is loaded into it.
package rbasamoyai.createbigcannons.cannons.big_cannons.cannon_barrel;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;
import rbasamoyai.createbigcannons.index.CBCBlockEntities;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;

public class CannonBarrelBlock extends Block implements IBE<BigCannonBlockEntity> {
    private static final MapCodec<CannonBarrelBlock> CODEC = simpleCodec(CannonBarrelBlock::new);

    public CannonBarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** One held shell (facing the way the player looks) or charge goes into the empty cell; anything else passes. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof BlockItem item)
                || !(item.getBlock() instanceof ProjectileBlock<?> || item.getBlock() instanceof BigCannonPropellantBlock)
                || !(level.getBlockEntity(pos) instanceof BigCannonBlockEntity barrel) || !barrel.cannonBehavior().isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide()) {
            barrel.cannonBehavior().loadBlock(item.getBlock() instanceof ProjectileBlock<?> projectile
                    ? projectile.getHandloadingInfo(stack, pos, Direction.fromYRot(player.getYRot()), level.registryAccess())
                    : new StructureTemplate.StructureBlockInfo(pos, item.getBlock().defaultBlockState(), null));
            stack.shrink(1);
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    public Class<BigCannonBlockEntity> getBlockEntityClass() {
        return BigCannonBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends BigCannonBlockEntity> getBlockEntityType() {
        return CBCBlockEntities.CANNON.get();
    }
}
