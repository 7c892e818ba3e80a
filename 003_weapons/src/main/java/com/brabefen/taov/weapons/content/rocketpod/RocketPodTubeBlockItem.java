/*
 * Item form of the rocket pod tube block that can also pick up rocket blocks from the world. Using
 * it on a loadable rocket block, on the server, works out what that block would drop when broken
 * by hand. It puts the first drop into the tube's stored contents through
 * RocketPodTubeInventory.insert and then removes the block. Using it on any other block places the
 * tube only while the tube holds no rockets.
 */
package com.brabefen.taov.weapons.content.rocketpod;

import com.simibubi.create.AllSoundEvents;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class RocketPodTubeBlockItem extends BlockItem {

    /**
     * The stack size is forced to 1 because the loaded rockets are written into this stack's own
     * data, so two tubes sharing one stack would share their contents.
     */
    public RocketPodTubeBlockItem(@NotNull Block pBlock, Item.@NotNull Properties pProperties) {
        super(pBlock, pProperties.stacksTo(1));
    }

    @Override
    public @NotNull InteractionResult useOn(@NotNull UseOnContext context) {
        final Level level = context.getLevel();
        final BlockState targetState = level.getBlockState(context.getClickedPos());

        // Only a loadable rocket block is picked up. Any other target falls back to ordinary block
        // placement, for an empty tube only: the placed block has nowhere to keep the rockets.
        if (!RocketPodTubeInventory.canLoad(targetState.getBlock().asItem()))
            return RocketPodTubeInventory.isEmpty(context.getItemInHand())
                    ? super.useOn(context)
                    : InteractionResult.PASS;

        // The client only reports success. Reading the block entity, rolling the drops and
        // removing the block all happen on the server.
        if (level.isClientSide())
            return InteractionResult.SUCCESS;

        if (level instanceof final ServerLevel serverLevel) {
            final BlockEntity targetBlockEntity = level.getBlockEntity(context.getClickedPos());

            if (targetBlockEntity == null)
                return InteractionResult.PASS;

            // The drops are rolled as if the block were broken with an empty hand. The block
            // entity is passed so that its loot can depend on it. Only the first drop is inserted
            // and any others are ignored.
            final List<ItemStack> drops = targetState.getDrops(
                    new LootParams.Builder(serverLevel)
                            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(context.getClickedPos()))
                            .withParameter(LootContextParams.BLOCK_STATE, targetState)
                            .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                            .withOptionalParameter(LootContextParams.BLOCK_ENTITY, targetBlockEntity)
            );

            if (drops.isEmpty())
                return InteractionResult.PASS;

            final ItemStack tubeStack = context.getItemInHand();
            final ItemStack remainder = RocketPodTubeInventory.insert(
                    tubeStack,
                    drops.getFirst(),
                    serverLevel.registryAccess(),
                    false
            );

            // For example, a tube already holding MAX_SIZE (9) rockets gets the whole drop back as
            // the remainder. The block then stays in the world and nothing is loaded.
            if (!remainder.isEmpty())
                return InteractionResult.CONSUME;

            AllSoundEvents.CONTRAPTION_ASSEMBLE.playOnServer(
                    serverLevel,
                    context.getClickedPos()
            );
            // Flag 3 notifies neighbouring blocks and sends the change to clients.
            serverLevel.setBlock(
                    context.getClickedPos(),
                    Blocks.AIR.defaultBlockState(),
                    3
            );

            return InteractionResult.CONSUME;
        }

        // Reached only by a level that is neither a client level nor a ServerLevel.
        return InteractionResult.PASS;
    }

}
