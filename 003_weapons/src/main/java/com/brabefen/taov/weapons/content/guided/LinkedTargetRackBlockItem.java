/*
 * A block item that, when used on a suitable block, records that block's position in its own
 * block-entity data, so the block entity it places starts out linked to that block. Subclasses
 * decide which blocks can be bound, which state key stores the position, which block-entity type
 * the data is tagged for, and what message confirms the bind. useOn checks the target and lets the
 * client simply report success. On the server it encodes the position into the stack's data and
 * notifies the player.
 */
package com.brabefen.taov.weapons.content.guided;

import com.mojang.serialization.DynamicOps;
import com.brabefen.synaxis.foundation.state.StateKey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public abstract class LinkedTargetRackBlockItem extends BlockItem {
    private static final String VERSION_TAG = "version";
    private static final String FIELDS_TAG = "fields";

    protected LinkedTargetRackBlockItem(@NotNull Block block, @NotNull Item.Properties properties) {
        // Forced to a stack size of one, so each stored link belongs to a single item.
        super(block, properties.stacksTo(1));
    }

    @Override
    public @NotNull InteractionResult useOn(@NotNull UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // On a block that cannot be bound, the item behaves as an ordinary block item and tries to
        // place itself.
        if (!canBindTarget(level, pos, state)) {
            return super.useOn(context);
        }
        // The client reports success without touching the stack; only the server writes the link.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        ItemStack stack = context.getItemInHand();
        if (!writeLinkedBlockPos(stack, linkedTargetStateKey(), blockEntityTypeForItemData(), pos.immutable())) {
            return InteractionResult.FAIL;
        }

        Player player = context.getPlayer();
        if (player != null) {
            player.displayClientMessage(boundMessage(pos), true);
        }
        return InteractionResult.CONSUME;
    }

    protected abstract boolean canBindTarget(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state);

    protected abstract @NotNull StateKey<BlockPos> linkedTargetStateKey();

    protected abstract @NotNull BlockEntityType<?> blockEntityTypeForItemData();

    protected abstract @NotNull Component boundMessage(@NotNull BlockPos pos);

    private static boolean writeLinkedBlockPos(
            @NotNull ItemStack stack,
            @NotNull StateKey<BlockPos> stateKey,
            @NotNull BlockEntityType<?> blockEntityType,
            @NotNull BlockPos pos
    ) {
        DynamicOps<Tag> ops = NbtOps.INSTANCE;
        // The position is encoded to NBT with the state key's persistent codec. If encoding fails,
        // the stack is left unchanged and useOn returns FAIL.
        Tag encoded = stateKey.persistentCodec().encodeStart(ops, pos).result().orElse(null);
        if (encoded == null) {
            return false;
        }

        // The existing data is copied, edited and set back as a new component value. Other entries
        // already under synaxis_state are kept, and a new bind replaces only this key's field.
        CompoundTag blockEntityData = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        CompoundTag root = blockEntityData.getCompound("synaxis_state");
        CompoundTag fields = root.getCompound(FIELDS_TAG);
        fields.put(stateKey.id().toString(), encoded);
        root.putInt(VERSION_TAG, 1);
        root.put(FIELDS_TAG, fields);
        blockEntityData.put("synaxis_state", root);
        // Writes the block-entity type id into the data, because placement applies block-entity
        // data held on an item only for the matching type.
        BlockEntity.addEntityType(blockEntityData, blockEntityType);
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(blockEntityData));
        return true;
    }
}
