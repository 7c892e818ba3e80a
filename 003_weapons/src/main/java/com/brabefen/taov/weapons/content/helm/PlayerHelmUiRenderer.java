/*
 * Builds the two-tab screen for a player helm block entity, with a status page, an upgrade page
 * and the player's inventory, and wraps it in a ModularUI for the given player. render assembles
 * the element tree top-down from small layout helpers and passes one subscription bag, attached to
 * the root, to every panel that listens to block entity state. User input leaves as commands
 * through LdLibCommandBridge, and values come back in two ways: state listeners for the device
 * name and drive mode, and per-tick polling of getState for the status grid. switchTab keeps the
 * pages and the inventory mutually exclusive and must run once before the screen is shown.
 */
package com.brabefen.taov.weapons.content.helm;

import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

final class PlayerHelmUiRenderer {

    private static final float ROOT_WIDTH = 242.0F;
    /**
     * Fixed so the status page fits its content: 5+5 padding, two 18-high rows, two 2-wide gaps
     * between its three children, and eight 12-high grid rows with seven 1-wide gaps, giving
     * 10+36+4+96+7 = 153 of the 156 available.
     */
    private static final float STATUS_HEIGHT = 156.0F;
    /**
     * Holds only the 18-high upgrade row plus 5+5 window padding, 28 in total.
     */
    private static final float UPGRADE_HEIGHT = 48.0F;
    private static final float ROW_HEIGHT = 12.0F;
    private static final float TAB_HEIGHT = 14.0F;
    private static final float TALL_ROW_HEIGHT = 18.0F;
    private static final float SLOT_SIZE = 18.0F;
    private static final float ROOT_PADDING = 5.0F;
    private static final float WINDOW_PADDING = 5.0F;
    private static final float GAP = 2.0F;
    /**
     * Fixed rather than auto so the inventory block keeps its size.
     */
    private static final float PLAYER_INVENTORY_HEIGHT = 70.0F;
    /**
     * The first four colours are plain RGB literals, while the cursor colour carries an explicit
     * alpha byte.
     */
    private static final int TEXT_COLOR = 0x202020;
    private static final int MUTED_COLOR = 0x555555;
    private static final int VALUE_COLOR = 0x242424;
    private static final int INPUT_TEXT_COLOR = 0xE8F4FF;
    private static final int INPUT_CURSOR_COLOR = 0xFFFFFFFF;

    private PlayerHelmUiRenderer() {}

    /**
     * The subscription bag is created before any panel because the device-name, mode and status
     * builders register into it. All four sections are added to the root first, then
     * switchTab(false) sets the starting state, and only then are the click handlers bound, each
     * capturing the same five elements so either tab can restore the full state.
     */
    static @NotNull ModularUI render(@NotNull PlayerHelmBlockEntity blockEntity, @NotNull Player player) {
        var root = root("player_helm_root");
        // Every listener added to this bag is tied to the root element, not to the individual
        // panels.
        var subscriptions = UiSubscriptionBag.attachTo(root);

        var statusTab = tabButton("player_helm.tab.status");
        var upgradeTab = tabButton("player_helm.tab.upgrades");
        var tabs = tabBar(statusTab, upgradeTab);
        var statusPage = window("player_helm_status_page", STATUS_HEIGHT);
        statusPage.addChildren(
                deviceNamePanel(subscriptions, blockEntity, player),
                modeAndActions(subscriptions, blockEntity, player),
                statusGrid(subscriptions, blockEntity)
        );
        var upgradePage = window("player_helm_upgrade_page", UPGRADE_HEIGHT);
        upgradePage.addChildren(upgradePanel(blockEntity));
        var inventory = playerInventory();
        root.addChildren(tabs, statusPage, upgradePage, inventory);
        // Without this call the status page, upgrade page and inventory would all start in
        // whatever default state the elements have, instead of status-only.
        switchTab(false, statusTab, upgradeTab, statusPage, upgradePage, inventory);
        statusTab.setOnClick(event -> switchTab(false, statusTab, upgradeTab, statusPage, upgradePage, inventory));
        upgradeTab.setOnClick(event -> switchTab(true, statusTab, upgradeTab, statusPage, upgradePage, inventory));
        return modular(root, player);
    }

    /**
     * Width is fixed and height is auto, so the root grows or shrinks with whichever page and
     * inventory are displayed after a tab switch.
     */
    private static @NotNull UIElement root(@NotNull String id) {
        var root = new UIElement().setId(id).layout(layout -> {
            layout.width(ROOT_WIDTH);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(GAP);
            layout.paddingAll(ROOT_PADDING);
        });
        TaovWeaponUiStyles.attach(root);
        return root;
    }

    /**
     * Every screen built here uses the merged stylesheet on top of the styles attached by
     * TaovWeaponUiStyles.
     */
    private static @NotNull ModularUI modular(@NotNull UIElement root, @NotNull Player player) {
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))), player);
    }

    /**
     * Visibility and display are switched together for each element, so a hidden page is neither
     * drawn nor kept in the layout, and the auto-height root collapses around what remains. The
     * inventory appears only with the upgrade tab, where the upgrade slot needs items. The tab
     * highlight is set from the same flag so it cannot disagree with the page shown.
     */
    private static void switchTab(boolean upgrade,
                                  @NotNull Button statusTab,
                                  @NotNull Button upgradeTab,
                                  @NotNull UIElement statusPage,
                                  @NotNull UIElement upgradePage,
                                  @NotNull UIElement playerInventory) {
        statusPage.setVisible(!upgrade);
        statusPage.setDisplay(!upgrade);
        upgradePage.setVisible(upgrade);
        upgradePage.setDisplay(upgrade);
        playerInventory.setVisible(upgrade);
        playerInventory.setDisplay(upgrade);
        TaovWeaponUiStyles.setSelected(statusTab, !upgrade);
        TaovWeaponUiStyles.setSelected(upgradeTab, upgrade);
    }

    private static @NotNull UIElement tabBar(@NotNull Button statusTab, @NotNull Button upgradeTab) {
        var tabs = row("player_helm_tabs", TAB_HEIGHT);
        tabs.addChildren(statusTab, upgradeTab);
        return tabs;
    }

    /**
     * flex 1 makes the two tabs split the tab bar's width equally.
     */
    private static @NotNull Button tabButton(@NotNull String key) {
        var button = new Button();
        button.setText(TaovWeapons.UI_TEXT.text(key));
        button.textStyle(style -> style
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8.0F));
        button.layout(layout -> {
            layout.flex(1);
            layout.height(TAB_HEIGHT);
            layout.paddingAll(0);
        });
        return button;
    }

    /**
     * Binds the device name both ways. Typing sends SET_DEVICE_NAME commands, and synced state
     * writes back into the field, with two captured flags to stop the two directions from feeding
     * each other.
     */
    private static @NotNull UIElement deviceNamePanel(@NotNull UiSubscriptionBag subscriptions,
                                                      @NotNull PlayerHelmBlockEntity blockEntity,
                                                      @NotNull Player player) {
        var line = row("player_helm_device_name", TALL_ROW_HEIGHT);
        var name = label(TaovWeapons.UI_TEXT.text("player_helm.field.name"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(46.0F);
            layout.height(TALL_ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        var field = textField("player_helm_device_name_input");
        field.setText(blockEntity.deviceName());
        // Single-element arrays give the two lambdas shared mutable state, since captured locals
        // must be effectively final.
        var applyingState = new boolean[] { false };
        var lastSent = new String[] { blockEntity.deviceName() };
        // The responder skips changes made by the listener below, trims the input, and drops blank
        // or unchanged names. For example, with "Ship" last sent, typing "Ship " trims to "Ship"
        // and sends nothing, and clearing the field sends nothing either, so the stored name is
        // never set to blank from here.
        field.setTextResponder(value -> {
            if (applyingState[0]) return;
            var next = value == null ? "" : value.trim();
            if (next.isBlank() || next.equals(lastSent[0])) return;
            lastSent[0] = next;
            LdLibCommandBridge.invoke(blockEntity, player, OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, next);
        });
        subscriptions.add(blockEntity.state().listen(OnPhysicsBodyBlockEntity.DEVICE_NAME, value -> {
            // While the field has focus the user may still be typing, and an older name synced
            // back would overwrite the newer input, so the field is left alone.
            if (field.isFocused()) return;
            // A null or blank synced value falls back to the block entity's current deviceName(),
            // so the field is never emptied by sync.
            var next = value == null || value.isBlank() ? blockEntity.deviceName() : value;
            // The flag is raised around setText so the responder above ignores this programmatic
            // change instead of sending it straight back as a command.
            applyingState[0] = true;
            field.setText(next);
            applyingState[0] = false;
            // Recording the synced name means that typing the same name again is treated as
            // unchanged and not resent.
            lastSent[0] = next;
        }, true));
        field.layout(layout -> {
            layout.flex(1);
            layout.height(TALL_ROW_HEIGHT);
        });
        line.addChildren(name, field);
        return line;
    }

    /**
     * Builds one row of three equal buttons. The mode button sends the inverse of the block
     * entity's current thrustShiftMode, while its label and highlight come only from the
     * THRUST_SHIFT_MODE listener, so the button shows the synced state rather than the click.
     */
    private static @NotNull UIElement modeAndActions(@NotNull UiSubscriptionBag subscriptions,
                                                     @NotNull PlayerHelmBlockEntity blockEntity,
                                                     @NotNull Player player) {
        var line = row("player_helm_mode_actions", TALL_ROW_HEIGHT);
        var mode = actionButton("player_helm.option.direct");
        mode.setOnClick(event -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                PlayerHelmBlockEntity.SET_THRUST_SHIFT_MODE,
                !blockEntity.thrustShiftMode()
        ));
        subscriptions.add(blockEntity.state().listen(PlayerHelmBlockEntity.THRUST_SHIFT_MODE, value -> {
            // A null state value counts as direct mode.
            var selected = value != null && value;
            mode.setText(TaovWeapons.UI_TEXT.text(selected ? "player_helm.option.shift" : "player_helm.option.direct"));
            TaovWeaponUiStyles.setSelected(mode, selected);
        }, true));
        // This command and the rescan command carry no payload, which is why they pass
        // Unit.INSTANCE.
        var stats = actionButton("player_helm.action.update_stats");
        stats.setOnClick(event -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                PlayerHelmBlockEntity.UPDATE_SHIP_STATS,
                Unit.INSTANCE
        ));
        var rescan = actionButton("player_helm.action.rescan_floaters");
        rescan.setOnClick(event -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                PlayerHelmBlockEntity.RESET_FLOATERS,
                Unit.INSTANCE
        ));
        line.addChildren(mode, stats, rescan);
        return line;
    }

    /**
     * Slot 0 of the block entity's inventory is the upgrade slot. It accepts quick-move, so items
     * can be shift-moved in from the player inventory that this tab shows, and its slot texture is
     * drawn only while empty.
     */
    private static @NotNull UIElement upgradePanel(@NotNull PlayerHelmBlockEntity blockEntity) {
        var line = row("player_helm_upgrade", TALL_ROW_HEIGHT);
        var name = label(TaovWeapons.UI_TEXT.text("player_helm.field.upgrade"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(54.0F);
            layout.height(TALL_ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        var slot = new ItemSlot(new ItemHandlerSlot(blockEntity.inventory(), 0));
        slot.layout(layout -> {
            layout.width(SLOT_SIZE);
            layout.height(SLOT_SIZE);
        });
        slot.slotStyle(style -> style
                .slotOverlay(ItemSlot.ITEM_SLOT_TEXTURE.copy())
                .showSlotOverlayOnlyEmpty(true)
                .acceptQuickMove(true));
        var hint = label(TaovWeapons.UI_TEXT.text("player_helm.upgrade.hint"), MUTED_COLOR, Horizontal.LEFT);
        hint.layout(layout -> {
            layout.flex(1);
            layout.height(TALL_ROW_HEIGHT);
        });
        line.addChildren(name, slot, hint);
        return line;
    }

    /**
     * Lays out eight rows of two label/value pairs. Each formatter maps a missing value to a
     * default: OFF for power, 0 for integers, 0.00 for most decimals, and 1.00 for buoyancy. The
     * last row pads buoyancy with a spacer so it keeps half the width, like every other pair.
     */
    private static @NotNull UIElement statusGrid(@NotNull UiSubscriptionBag subscriptions,
                                                 @NotNull PlayerHelmBlockEntity blockEntity) {
        var grid = new UIElement().setId("player_helm_status_grid").layout(layout -> {
            layout.widthPercent(100.0F);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(1.0F);
            layout.flexShrink(0.0F);
        });
        grid.addChildren(
                statusGridRow(
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.POWER_AVAILABLE, "power", value -> value != null && value ? "ON" : "OFF"),
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.GEAR, "gear", value -> Integer.toString(value == null ? 0 : value))
                ),
                statusGridRow(
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.STRESS, "stress", value -> format(value == null ? 0.0D : value)),
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.POWER_FACTOR, "power_factor", value -> format(value == null ? 0.0D : value))
                ),
                statusGridRow(
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.MAX_THRUST, "max_thrust", value -> format(value == null ? 0.0D : value)),
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.MAX_PIVOT, "max_pivot", value -> format(value == null ? 0.0D : value))
                ),
                statusGridRow(
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.THRUST, "thrust", value -> format(value == null ? 0.0D : value)),
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.PIVOT, "pivot", value -> format(value == null ? 0.0D : value))
                ),
                statusGridRow(
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.LERPED_THRUST, "lerped_thrust", value -> format(value == null ? 0.0D : value)),
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.LERPED_PIVOT, "lerped_pivot", value -> format(value == null ? 0.0D : value))
                ),
                statusGridRow(
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.COUPLED_PIVOT, "coupled_pivot", value -> format(value == null ? 0.0D : value)),
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.FORWARD_VELOCITY, "fwd", value -> format(value == null ? 0.0D : value))
                ),
                statusGridRow(
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.PIVOT_OMEGA, "pvt", value -> format(value == null ? 0.0D : value)),
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.FLOATER_COUNT, "floaters", value -> Integer.toString(value == null ? 0 : value))
                ),
                statusGridRow(
                        statusPair(subscriptions, blockEntity, PlayerHelmBlockEntity.BUOYANCY_FACTOR, "buoyancy", value -> format(value == null ? 1.0D : value)),
                        spacer()
                )
        );
        return grid;
    }

    private static @NotNull UIElement statusGridRow(@NotNull UIElement left, @NotNull UIElement right) {
        var line = row("player_helm_status_row", ROW_HEIGHT);
        line.addChildren(left, right);
        return line;
    }

    /**
     * Builds one label/value pair for any state key. The label text key and element id both derive
     * from nameKey, so "stress" gives "player_helm.field.stress" and "player_helm_status_stress".
     * The value is read from getState on every screen tick instead of through a listener, so it
     * registers nothing in the bag.
     */
    private static <T> @NotNull UIElement statusPair(@NotNull UiSubscriptionBag subscriptions,
                                                     @NotNull PlayerHelmBlockEntity blockEntity,
                                                     @NotNull StateKey<T> key,
                                                     @NotNull String nameKey,
                                                     @NotNull Function<T, String> formatter) {
        var pair = new UIElement().setId("player_helm_status_" + nameKey).layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2.0F);
            // minWidth 0 lets the pair shrink below its content width so two pairs always fit side
            // by side in a row.
            layout.minWidth(0.0F);
        });
        var name = label(TaovWeapons.UI_TEXT.text("player_helm.field." + nameKey), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(58.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        var value = dynamicValueLabel(() -> Component.literal(formatter.apply(blockEntity.getState(key))));
        value.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
            // Keeps at least 24 units for the number after the fixed 58-unit name label.
            layout.minWidth(24.0F);
        });
        pair.addChildren(name, value);
        return pair;
    }

    /**
     * An empty flex-1 cell that takes the place of a second pair.
     */
    private static @NotNull UIElement spacer() {
        return new UIElement().layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
    }

    /**
     * Matches tabButton except for the lighter input text colour and the taller 18-unit height.
     */
    private static @NotNull Button actionButton(@NotNull String key) {
        var button = new Button();
        button.setText(TaovWeapons.UI_TEXT.text(key));
        button.textStyle(style -> style
                .textColor(INPUT_TEXT_COLOR)
                .textShadow(false)
                .fontSize(8.0F));
        button.layout(layout -> {
            layout.flex(1);
            layout.height(TALL_ROW_HEIGHT);
            layout.paddingAll(0);
        });
        return button;
    }

    /**
     * Uses a fixed 176 by 70 block with 16-unit unpadded slots, each marked as a player slot that
     * accepts quick-move, so items can move between it and the upgrade slot.
     */
    private static @NotNull InventorySlots playerInventory() {
        var inventory = new InventorySlots();
        inventory.layout(layout -> {
            layout.width(176.0F);
            layout.height(PLAYER_INVENTORY_HEIGHT);
            layout.flexShrink(0.0F);
            layout.marginTop(1.0F);
        });
        inventory.apply(slot -> {
            slot.layout(layout -> {
                layout.width(16.0F);
                layout.height(16.0F);
                layout.paddingAll(0.0F);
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
     * The shared window class lets attached stylesheets draw the panel frame. flexShrink 0 keeps
     * the fixed height from being squeezed by the column root.
     */
    private static @NotNull UIElement window(@NotNull String id, float height) {
        return new UIElement().setId(id).addClass("__taov_weapon_ui_window__").layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(height);
            layout.paddingAll(WINDOW_PADDING);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(GAP);
            layout.flexShrink(0.0F);
        });
    }

    /**
     * Rows fill the parent's width at a fixed height, centre children vertically and pack them
     * from the start with 4-unit gaps.
     */
    private static @NotNull UIElement row(@NotNull String id, float height) {
        return new UIElement().setId(id).layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(height);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.justifyContent(AlignContent.START);
            layout.gapAll(4.0F);
            layout.flexShrink(0.0F);
        });
    }

    private static @NotNull Label label(@NotNull Component text, int color, @NotNull Horizontal horizontal) {
        var label = new Label();
        label.setText(text);
        applyLabelStyle(label, color, horizontal);
        return label;
    }

    /**
     * An anonymous Label subclass recomputes its text from the supplier on every screenTick. The
     * extra call before returning fills the text at creation, so the label is not empty before the
     * first tick.
     */
    private static @NotNull Label dynamicValueLabel(@NotNull Supplier<Component> supplier) {
        var label = new Label() {
            @Override
            public void screenTick() {
                super.screenTick();
                setText(supplier.get());
            }
        };
        label.setText(supplier.get());
        applyLabelStyle(label, VALUE_COLOR, Horizontal.RIGHT);
        return label;
    }

    /**
     * Labels keep their layout size instead of fitting the text. Text that does not fit scrolls on
     * hover, and overflow is clipped so long values stay inside their cell.
     */
    private static void applyLabelStyle(@NotNull Label label, int color, @NotNull Horizontal horizontal) {
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1.0F)
                .textColor(color)
                .textShadow(false)
                .fontSize(8.0F)
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
    }

    private static @NotNull TextField textField(@NotNull String id) {
        var field = new TextField();
        field.setId(id);
        field.textFieldStyle(style -> style
                .textColor(INPUT_TEXT_COLOR)
                .cursorColor(INPUT_CURSOR_COLOR)
                .textShadow(false)
                .fontSize(8.0F));
        field.layout(layout -> {
            layout.height(TALL_ROW_HEIGHT);
            layout.paddingHorizontal(2.0F);
            layout.paddingVertical(1.0F);
        });
        return field;
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the player's locale, with two
     * decimals, so 2 prints as "2.00" and 3.14159 as "3.14".
     */
    private static @NotNull String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
