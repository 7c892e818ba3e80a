// Stand-in for Create's IWrenchable: a block that reacts to a wrench click.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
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
}
