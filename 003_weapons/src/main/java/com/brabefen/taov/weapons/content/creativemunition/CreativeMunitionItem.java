/*
 * Stores a munition spec in an item stack's custom data and opens an editor for it from the held
 * item. spec and writeSpec read and replace the compound under CreativeMunitionSpec.ROOT_KEY. use
 * opens the held-item UI on the server, and createUI renders it from the spec read when the screen
 * is built.
 */
package com.brabefen.taov.weapons.content.creativemunition;

import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Creative ammunition that is never used up. Its munition spec lives in the stack's custom data
 * under CreativeMunitionSpec.ROOT_KEY; using the item opens the spec editor.
 */
public class CreativeMunitionItem extends Item implements HeldItemUIMenuType.HeldItemUI {
    public CreativeMunitionItem(@NotNull Properties properties) {
        super(properties);
    }

    public static boolean is(@NotNull ItemStack stack) {
        return stack.getItem() instanceof CreativeMunitionItem;
    }

    /**
     * A stack without a stored spec reads as CreativeMunitionSpec.DEFAULT.
     */
    public static @NotNull CreativeMunitionSpec spec(@NotNull ItemStack stack) {
        // copyTag returns a copy, so reading a spec never changes the stack; a stack without
        // custom data reads as an empty tag.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The key must hold a compound; a value of any other tag type under ROOT_KEY is treated as
        // missing and gives DEFAULT.
        return tag.contains(CreativeMunitionSpec.ROOT_KEY, Tag.TAG_COMPOUND)
                ? CreativeMunitionSpec.load(tag.getCompound(CreativeMunitionSpec.ROOT_KEY))
                : CreativeMunitionSpec.DEFAULT;
    }

    public static void writeSpec(@NotNull ItemStack stack, @NotNull CreativeMunitionSpec spec) {
        // update applies the change to a copy of the custom data and stores it back; other keys
        // survive and only ROOT_KEY is replaced.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.put(CreativeMunitionSpec.ROOT_KEY, spec.save()));
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The menu is opened only for a server player; the client side just reports the use.
            HeldItemUIMenuType.openUI(serverPlayer, hand);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, with the held stack
        // unchanged in either case.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    @Override
    public @NotNull ModularUI createUI(@NotNull HeldItemUIMenuType.HeldItemUIHolder holder) {
        // The editor starts from the spec the stack held when it was opened, or DEFAULT if it had
        // none.
        return CreativeMunitionUiRenderer.render(holder, spec(holder.itemStack));
    }
}
