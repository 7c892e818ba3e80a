// Stand-in for LowDragLib2's HeldItemUIMenuType: opens the UI of the item a player holds. In this
// one-process host the open request reaches the client at once: the UI is built for the client's
// own player (the server player when there is no client) and shown as a ModularUIScreen.
package com.lowdragmc.lowdraglib2.gui.factory;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class HeldItemUIMenuType {
    private HeldItemUIMenuType() {
    }

    public static void openUI(ServerPlayer serverPlayer, InteractionHand hand) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player != null ? minecraft.player : serverPlayer;
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof HeldItemUI heldItemUI)) {
            return;
        }
        ModularUI ui = heldItemUI.createUI(new HeldItemUIHolder(player, hand));
        minecraft.setScreen(new ModularUIScreen(ui, Component.empty()));
    }

    /** An item whose UI opens while held. */
    public interface HeldItemUI {
        ModularUI createUI(HeldItemUIHolder holder);
    }

    /** Who holds the item, in which hand, and the held stack. */
    public static class HeldItemUIHolder {
        public final Player player;
        public final InteractionHand hand;
        public final ItemStack itemStack;

        public HeldItemUIHolder(Player player, InteractionHand hand) {
            this.player = player;
            this.hand = hand;
            this.itemStack = player.getItemInHand(hand);
        }
    }
}
