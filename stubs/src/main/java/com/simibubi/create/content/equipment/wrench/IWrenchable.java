// Stand-in for Create's IWrenchable: a block that reacts to a wrench click, plain or sneaking.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public interface IWrenchable {
    /**
     * Default wrench handling: the server turns the block a quarter turn and sends the change to clients.
     */
    default @NotNull InteractionResult onWrenched(@NotNull BlockState state, @NotNull UseOnContext context) {
        if (!context.getLevel().isClientSide()) {
            context.getLevel().setBlock(context.getClickedPos(), state.rotate(Rotation.CLOCKWISE_90), Block.UPDATE_ALL);
        }
        return InteractionResult.SUCCESS;
    }

    /** Default sneaking wrench handling: the server takes the block away and gives its item to the player. */
    default @NotNull InteractionResult onSneakWrenched(@NotNull BlockState state, @NotNull UseOnContext context) {
        Player player = context.getPlayer();
        if (!context.getLevel().isClientSide() && context.getLevel().destroyBlock(context.getClickedPos(), false)
                && player != null) {
            player.getInventory().add(new ItemStack(state.getBlock()));
        }
        return InteractionResult.SUCCESS;
    }
}
