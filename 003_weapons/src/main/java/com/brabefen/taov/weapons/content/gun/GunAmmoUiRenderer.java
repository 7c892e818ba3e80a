/*
 * Builds the menu for a gun ammo block entity as a padded column. The column holds a window with a
 * row of nine ammo slots above the player's inventory. The ammo slots are bound directly to the
 * block entity's GunAmmoInventory and use its isItemValid to filter placement. All sizes are fixed
 * constants, and the root height is the sum of its parts.
 */
package com.brabefen.taov.weapons.content.gun;

import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

final class GunAmmoUiRenderer {
    private static final float ROOT_WIDTH = 206F;
    private static final float SLOT_SIZE = 18F;
    private static final float ROOT_PADDING = 5F;
    private static final float GAP = 4F;
    private static final float PLAYER_INVENTORY_HEIGHT = 70F;
    private static final float AMMO_WINDOW_HEIGHT = 28F;

    private GunAmmoUiRenderer() {
    }

    static @NotNull ModularUI render(@NotNull GunAmmoBlockEntity blockEntity, @NotNull Player player) {
        UIElement root = new UIElement()
                .setId("gun_ammo_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    // With the constants this gives 28 + 70 + one 4 gap + 5 padding on each side =
                    // 112. There is only one gap because the column has only two children.
                    layout.height(controlsHeight() + PLAYER_INVENTORY_HEIGHT + GAP + ROOT_PADDING * 2F);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                    layout.paddingAll(ROOT_PADDING);
                });
        TaovWeaponUiStyles.attach(root);

        // The window height comes from the same controlsHeight used in the root height, so the two
        // stay in step.
        UIElement controls = GunUiRenderer.window("gun_ammo_controls", controlsHeight());
        controls.addChild(ammunitionSlots(blockEntity.inventory()));
        root.addChildren(
                controls,
                playerInventory()
        );

        return ModularUI.of(
                UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))),
                player
        );
    }

    private static @NotNull UIElement ammunitionSlots(@NotNull GunAmmoInventory inventory) {
        UIElement slots = new UIElement()
                .setId("gun_ammo_slots")
                .layout(layout -> {
                    // The width of 186 fits nine 18-wide slots plus eight 3-wide gaps: 162 + 24 =
                    // 186.
                    layout.width(186F);
                    layout.height(SLOT_SIZE);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.justifyContent(AlignContent.START);
                    layout.gapAll(3F);
                    layout.flexShrink(0F);
                });
        // Looping to SLOT_COUNT creates one UI slot per inventory index, so every handler slot is
        // shown.
        for (int i = 0; i < GunAmmoInventory.SLOT_COUNT; i++) {
            slots.addChild(ammoSlot(inventory, i));
        }
        return slots;
    }

    private static @NotNull ItemSlot ammoSlot(@NotNull GunAmmoInventory inventory, int slotIndex) {
        ItemHandlerSlot handlerSlot = new ItemHandlerSlot(inventory, slotIndex)
                .setCanPlace(stack -> inventory.isItemValid(slotIndex, stack));
        ItemSlot itemSlot = new ItemSlot(handlerSlot);
        itemSlot.setId("gun_ammo_slot_" + slotIndex);
        itemSlot.layout(layout -> {
            layout.width(SLOT_SIZE);
            layout.height(SLOT_SIZE);
            layout.paddingAll(0F);
            layout.flexShrink(0F);
        });
        itemSlot.style(style -> style.tooltips(TaovWeapons.UI_TEXT.text(
                "gun_ammo.tooltip.ammo_slot",
                slotIndex + 1
        )));
        itemSlot.slotStyle(style -> style
                .slotOverlay(ItemSlot.ITEM_SLOT_TEXTURE.copy())
                .showSlotOverlayOnlyEmpty(true)
                .acceptQuickMove(true)
                .isPlayerSlot(false)
                .quickMovePriority(10));
        return itemSlot;
    }

    private static @NotNull InventorySlots playerInventory() {
        InventorySlots inventory = new InventorySlots();
        inventory.layout(layout -> {
            // The 1F top margin is on top of the root gap, so the 112 height sum does not include
            // it.
            layout.width(176F);
            layout.height(PLAYER_INVENTORY_HEIGHT);
            layout.flexShrink(0F);
            layout.marginTop(1F);
        });
        // Each player slot is shrunk to 16 by 16 with no padding. It is marked as a player slot so
        // that quick moves pass between it and the ammo row.
        inventory.apply(slot -> {
            slot.layout(layout -> {
                layout.width(16F);
                layout.height(16F);
                layout.paddingAll(0F);
            });
            slot.slotStyle(style -> style
                    .slotOverlay(ItemSlot.ITEM_SLOT_TEXTURE.copy())
                    .showSlotOverlayOnlyEmpty(true)
                    .acceptQuickMove(true)
                    .isPlayerSlot(true));
        });
        return inventory;
    }

    /**
     * This is the only source of the controls height, read by both the root layout and the window.
     */
    private static float controlsHeight() {
        return AMMO_WINDOW_HEIGHT;
    }
}
