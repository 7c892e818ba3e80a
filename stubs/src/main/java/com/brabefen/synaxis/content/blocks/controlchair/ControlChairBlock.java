// Stand-in for Synaxis' control chair block: a seat whose sitter pilots through a control-chair session; getting off the seat ends it.
package com.brabefen.synaxis.content.blocks.controlchair;

import com.brabefen.synaxis.SynaxisBlocks;
import com.brabefen.synaxis.api.controlchair.ControlChairSessionEndReason;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.input.ControlChairSession;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * An empty-handed use sits the player on a seat entity at the chair and opens their session there;
 * with an item in hand, or sneaking, the use passes on to the item (linkers bind the chair that way).
 */
public class ControlChairBlock extends SeatBlock implements EntityBlock {
    private static final MapCodec<ControlChairBlock> CODEC = simpleCodec(ControlChairBlock::new);

    public ControlChairBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (!stack.isEmpty() || player.isShiftKeyDown()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide()) {
            return ItemInteractionResult.SUCCESS;
        }
        WorldBlockPos chair = WorldBlockPos.of(level, pos);
        UUID pilot = ControlChairInputManager.sessionAt(chair).map(ControlChairSession::playerId).orElse(null);
        if (pilot != null && !pilot.equals(player.getUUID())) {
            return ItemInteractionResult.FAIL;
        }
        sitDown(level, pos, player);
        ControlChairInputManager.open(new ControlChairSession(player.getUUID(), chair, true, ViewRotationMode.FOLLOW_BODY,
                player.getYRot(), player.getXRot()));
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return SynaxisBlocks.CONTROL_CHAIR_ENTITY.create(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (tickLevel, pos, tickState, blockEntity) -> releaseLeftSeats(tickLevel, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (newState.getBlock() != this) {
            ControlChairInputManager.close(WorldBlockPos.of(level, pos));
            seats(level, pos).forEach(Entity::discard);
        }
    }

    /** A pilot who no longer rides a seat here has left: the session ends (the empty seat goes by itself). */
    private static void releaseLeftSeats(Level level, BlockPos pos) {
        List<SeatEntity> seats = seats(level, pos);
        ControlChairInputManager.sessionAt(WorldBlockPos.of(level, pos)).map(ControlChairSession::playerId)
                .filter(pilot -> seats.stream().noneMatch(seat -> seat.getPassengers().stream().anyMatch(rider -> rider.getUUID().equals(pilot))))
                .ifPresent(pilot -> ControlChairInputManager.releasePlayer(pilot, ControlChairSessionEndReason.RELEASED));
    }

    private static List<SeatEntity> seats(Level level, BlockPos pos) {
        return level.getEntitiesOfClass(SeatEntity.class, new AABB(pos));
    }
}
