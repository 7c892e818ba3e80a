// Stand-in for Minecraft's ServerPlayer: a player on the server whose chat prints to standard output.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    /** Single player: the player is an operator (permission level 4). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), this, 4, getName().getString());
    }

    /**
     * Places the block at pos as a right-click on that position's top face would: the block picks
     * its placement state from this player's look; a given facing then overrides FACING.
     */
    public boolean placeBlock(Block block, BlockPos pos, @Nullable Direction facing) {
        BlockHitResult hit = new BlockHitResult(pos.getCenter(), Direction.UP, pos, false);
        BlockPlaceContext context = new BlockPlaceContext(this, InteractionHand.MAIN_HAND, getMainHandItem(), hit);
        BlockState state = block.getStateForPlacement(context);
        if (state == null) {
            return false;
        }
        if (facing != null && state.hasProperty(BlockStateProperties.FACING)) {
            state = state.setValue(BlockStateProperties.FACING, facing);
        }
        return level().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL);
    }

    /**
     * Right-clicks the top face of pos: the held item's useOn first, then, if the item passes or
     * the hand is empty, the block's own use.
     */
    public InteractionResult useItemOn(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(pos.getCenter(), Direction.UP, pos, false);
        ItemStack stack = getMainHandItem();
        if (!stack.isEmpty()) {
            InteractionResult result = stack.useOn(new UseOnContext(this, InteractionHand.MAIN_HAND, hit));
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return level().getBlockState(pos).useWithoutItem(level(), this, hit);
    }

    /** Right-clicks with the held item while targeting no block; the hand keeps what the item returns. */
    public InteractionResult useItem() {
        InteractionResultHolder<ItemStack> result = getMainHandItem().getItem().use(level(), this, InteractionHand.MAIN_HAND);
        setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        return result.getResult();
    }
}
