/*
 * Builds StateKey definitions for item stack lists and block position lists. Each pairs a list
 * codec for saving with a stream codec for the network, with an empty list as the default. Both
 * stream codecs write a varint count followed by each element and decode into an unmodifiable
 * list. When encoding, they replace null elements with a placeholder.
 */
package com.brabefen.taov.weapons.state;

import com.brabefen.synaxis.foundation.state.StateKey;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public final class TaovWeaponStateKeys {
    private static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> ITEM_STACK_LIST_STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public @NotNull List<ItemStack> decode(@NotNull RegistryFriendlyByteBuf buffer) {
                    int size = buffer.readVarInt();
                    List<ItemStack> stacks = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        // The optional codec accepts empty stacks, so slots holding nothing keep
                        // their place in the list.
                        stacks.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
                    }
                    return List.copyOf(stacks);
                }

                @Override
                public void encode(@NotNull RegistryFriendlyByteBuf buffer, @NotNull List<ItemStack> value) {
                    buffer.writeVarInt(value.size());
                    for (ItemStack stack : value) {
                        // A null element is sent as an empty stack, so the receiver sees
                        // ItemStack.EMPTY, not null.
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack == null ? ItemStack.EMPTY : stack);
                    }
                }
            };

    private TaovWeaponStateKeys() {
    }

    public static @NotNull StateKey<List<ItemStack>> itemStackList(@NotNull ResourceLocation id) {
        // The saved form also uses the optional codec, so empty stacks are kept on disk just as on
        // the wire.
        return StateKey.of(id, ItemStack.OPTIONAL_CODEC.listOf(), ITEM_STACK_LIST_STREAM_CODEC, List.of());
    }

    public static @NotNull StateKey<List<BlockPos>> blockPosList(@NotNull ResourceLocation id) {
        return StateKey.of(id, BlockPos.CODEC.listOf(), BLOCK_POS_LIST_STREAM_CODEC, List.of());
    }

    /**
     * Declared below blockPosList but initialized with the class, so it is set before that method
     * can be called from outside.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<BlockPos>> BLOCK_POS_LIST_STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public @NotNull List<BlockPos> decode(@NotNull RegistryFriendlyByteBuf buffer) {
                    int size = buffer.readVarInt();
                    List<BlockPos> positions = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        positions.add(buffer.readBlockPos().immutable());
                    }
                    return List.copyOf(positions);
                }

                @Override
                public void encode(@NotNull RegistryFriendlyByteBuf buffer, @NotNull List<BlockPos> value) {
                    buffer.writeVarInt(value.size());
                    for (BlockPos pos : value) {
                        // Null is sent as BlockPos.ZERO, so after decoding it cannot be told apart
                        // from a real origin entry.
                        buffer.writeBlockPos(pos == null ? BlockPos.ZERO : pos);
                    }
                }
            };
}
