// Stand-in for Create's SeatBlock: a block players sit on (riding a SeatEntity); an empty-handed use sits the player down, sneaking gets them off.
package com.simibubi.create.content.contraptions.actors.seat;

import com.simibubi.create.AllEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public class SeatBlock extends Block {
    public SeatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** With an item in hand, or sneaking, the use passes on; a seat someone already sits on stays theirs. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (!stack.isEmpty() || player.isShiftKeyDown()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.getEntitiesOfClass(SeatEntity.class, new AABB(pos)).stream().anyMatch(seat -> !seat.getPassengers().isEmpty())) {
            return ItemInteractionResult.FAIL;
        }
        if (!level.isClientSide()) {
            sitDown(level, pos, player);
        }
        return ItemInteractionResult.SUCCESS;
    }

    /** Puts a fresh seat entity on the block and the sitter on it. */
    public static void sitDown(Level level, BlockPos pos, Entity sitter) {
        SeatEntity seat = AllEntityTypes.SEAT.create(level);
        seat.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        level.addFreshEntity(seat);
        sitter.startRiding(seat);
    }
}
