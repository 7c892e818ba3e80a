/*
 * Builds the LDLib2 screen for a single-slot launcher block entity: a controls window holding a
 * title, a device-name input, optional mode-selector and mode-toggle rows, and a payload slot row,
 * placed above the player inventory. render sizes the root from how many optional mode panels the
 * block entity configures, then each panel builder wires its widgets to the block entity's synced
 * state. Listeners are registered in one UiSubscriptionBag attached to the root, and user edits go
 * back to the block entity as commands through LdLibCommandBridge. Shared helpers give rows,
 * windows and labels one height, gap and font setup.
 */
package com.brabefen.taov.weapons.content.launcher;

import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.ui.LdLibSelectorUtil;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Static-only builder; the private constructor keeps it from being instantiated.
 */
final class SingleSlotLauncherUiRenderer {

    private static final float ROOT_WIDTH = 242f;
    /**
     * Used both for each row's layout and by controlsWindowHeight, so changing it changes the
     * computed window height along with the rows.
     */
    private static final float ROW_HEIGHT = 18f;
    private static final float SLOT_SIZE = 18f;
    private static final float ROOT_PADDING = 5f;
    private static final float WINDOW_PADDING = 5f;
    private static final float GAP = 4f;
    /**
     * Serves as the inventory element's height and as a term in the root height sum, so the two
     * stay in step.
     */
    private static final float PLAYER_INVENTORY_HEIGHT = 70f;

    private static final int TEXT_COLOR = 0x202020;
    private static final int MUTED_COLOR = 0x555555;
    private static final int VALUE_COLOR = 0x1E4E67;
    private static final int INPUT_TEXT_COLOR = 0xE8F4FF;
    private static final int INPUT_CURSOR_COLOR = 0xFFFFFFFF;

    private SingleSlotLauncherUiRenderer() {
    }

    static @NotNull ModularUI render(@NotNull AbstractSingleSlotLauncherBlockEntity blockEntity, @NotNull Player player) {
        // Counts the optional mode panels, giving 0, 1 or 2; this must match the number of panels
        // added to the controls window below or the window height will be wrong.
        var modePanelCount = (blockEntity.modeSelectorConfig().isPresent() ? 1 : 0)
                + (blockEntity.modeToggleGroupConfig().isPresent() ? 1 : 0);
        var controlsHeight = controlsWindowHeight(modePanelCount);
        var root = new UIElement()
                .setId(blockEntity.uiTextPrefix() + "_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    // Root height is the controls window, the inventory, one gap between those two
                    // children and padding on both sides; with both mode panels that is 116 + 70 +
                    // 4 + 10 = 200, and with neither 72 + 70 + 4 + 10 = 156.
                    layout.height(controlsHeight + PLAYER_INVENTORY_HEIGHT + GAP + ROOT_PADDING * 2f);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                    layout.paddingAll(ROOT_PADDING);
                });
        TaovWeaponUiStyles.attach(root);
        // Every state listener created by the panel builders is added to this bag, which is
        // attached to the root element.
        var subscriptions = UiSubscriptionBag.attachTo(root);

        var controls = window(blockEntity.uiTextPrefix() + "_controls", controlsHeight);
        // Children are laid out top to bottom in insertion order, so header and name come first,
        // mode rows follow when present, and payload is always last.
        controls.addChildren(
                header(blockEntity),
                deviceNamePanel(subscriptions, blockEntity, player)
        );
        blockEntity.modeSelectorConfig().ifPresent(config ->
                controls.addChild(modePanel(subscriptions, blockEntity, player, config))
        );
        blockEntity.modeToggleGroupConfig().ifPresent(config ->
                controls.addChild(modeTogglePanel(subscriptions, blockEntity, player, config))
        );
        controls.addChild(payloadPanel(subscriptions, blockEntity));

        root.addChildren(
                controls,
                playerInventory()
        );

        // The root is wrapped together with the ORE_MERGED stylesheet and bound to the opening
        // player.
        return ModularUI.of(
                UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))),
                player
        );
    }

    private static @NotNull UIElement header(@NotNull AbstractSingleSlotLauncherBlockEntity blockEntity) {
        var header = row(blockEntity.uiTextPrefix() + "_header");
        var title = label(TaovWeapons.UI_TEXT.text(blockEntity.uiTextPrefix() + ".title"), TEXT_COLOR, Horizontal.LEFT);
        title.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        header.addChild(title);
        return header;
    }

    private static @NotNull UIElement deviceNamePanel(@NotNull UiSubscriptionBag subscriptions,
                                                      @NotNull AbstractSingleSlotLauncherBlockEntity blockEntity,
                                                      @NotNull Player player) {
        var line = row(blockEntity.uiTextPrefix() + "_device_name_row");
        var name = label(TaovWeapons.UI_TEXT.text(blockEntity.uiTextPrefix() + ".field.name"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55f);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0f);
        });
        var field = deviceNameField(blockEntity);
        // One-element arrays let both lambdas below read and write shared values; applyingState
        // marks a programmatic setText so the responder ignores it.
        var applyingState = new boolean[]{ false };
        // Holds the last name sent or synced, so the same name is never sent twice in a row.
        var lastSent = new String[]{ blockEntity.deviceName() };
        field.setTextResponder(value -> {
            if (applyingState[0]) {
                return;
            }
            // Input is trimmed, and blank results are dropped, so clearing the field never renames
            // the device; typing " Alpha " sends "Alpha", and a later "Alpha " trims to the same
            // value and is not sent again.
            var next = value == null ? "" : value.trim();
            if (next.isBlank() || next.equals(lastSent[0])) {
                return;
            }
            lastSent[0] = next;
            LdLibCommandBridge.invoke(blockEntity, player, OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, next);
        });
        subscriptions.add(blockEntity.state().listen(OnPhysicsBodyBlockEntity.DEVICE_NAME, value -> {
            // Left alone while focused, so a name synced back mid-typing can't overwrite
            // newer input.
            if (field.isFocused()) {
                return;
            }
            // A null or blank synced name falls back to blockEntity.deviceName() instead of
            // emptying the field.
            var next = value == null || value.isBlank() ? blockEntity.deviceName() : value;
            // The flag is raised around setText so the responder returns early and the synced
            // value is not sent back as a new command.
            applyingState[0] = true;
            field.setText(next);
            applyingState[0] = false;
            // Recording the synced name means typing that same name afterwards does not produce a
            // command.
            lastSent[0] = next;
        }, true));
        line.addChildren(name, field);
        return line;
    }

    private static @NotNull UIElement payloadPanel(@NotNull UiSubscriptionBag subscriptions,
                                                   @NotNull AbstractSingleSlotLauncherBlockEntity blockEntity) {
        var line = row(blockEntity.uiTextPrefix() + "_payload_row");
        var name = label(TaovWeapons.UI_TEXT.text(blockEntity.uiTextPrefix() + ".field.payload"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55f);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0f);
        });
        var slot = payloadSlot(blockEntity);
        var remaining = label(Component.empty(), VALUE_COLOR, Horizontal.RIGHT);
        remaining.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        subscriptions.add(blockEntity.state().listen(AbstractSingleSlotLauncherBlockEntity.REMAINING_AMMO, value -> {
            // A null ammo value is shown as 0; the count is passed as an argument to the
            // ".field.remaining" text key.
            remaining.setText(TaovWeapons.UI_TEXT.text(blockEntity.uiTextPrefix() + ".field.remaining", value == null ? 0 : value));
        }, true));
        line.addChildren(name, slot, remaining);
        return line;
    }

    private static @NotNull UIElement modePanel(@NotNull UiSubscriptionBag subscriptions,
                                                @NotNull AbstractSingleSlotLauncherBlockEntity blockEntity,
                                                @NotNull Player player,
                                                AbstractSingleSlotLauncherBlockEntity.@NotNull ModeSelectorConfig config) {
        var line = row(blockEntity.uiTextPrefix() + "_mode_row");
        var name = label(config.label(), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55f);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0f);
        });
        // Candidates are integers taken from the config, and the selected integer is what gets
        // sent as the command value.
        var selector = new Selector<Integer>();
        selector.setCandidates(config.candidates());
        // Each candidate is drawn as a fixed-width label whose text comes from config.display.
        selector.setCandidateUIProvider(LdLibSelectorUtil.nullableCandidate(candidate -> {
            var display = label(config.display().apply(candidate), VALUE_COLOR, Horizontal.LEFT);
            display.layout(layout -> {
                layout.width(120f);
                layout.height(ROW_HEIGHT);
            });
            return display;
        }));
        selector.setOnValueChanged(value -> {
            // A null selection sends nothing; any other value is sent under config.commandKey.
            if (value == null) {
                return;
            }
            LdLibCommandBridge.invoke(blockEntity, player, config.commandKey(), value);
        });
        selector.selectorStyle(style -> style
                .maxItemCount(Math.max(1, config.candidates().size()))
                .scrollerViewHeight(40f)
                .closeAfterSelect(true));
        selector.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
            layout.paddingAll(0f);
        });
        subscriptions.add(blockEntity.state().listen(config.stateKey(), value ->
                selector.setSelected(value == null ? 0 : value, false), true));
        line.addChildren(name, selector);
        return line;
    }

    private static @NotNull UIElement modeTogglePanel(@NotNull UiSubscriptionBag subscriptions,
                                                      @NotNull AbstractSingleSlotLauncherBlockEntity blockEntity,
                                                      @NotNull Player player,
                                                      AbstractSingleSlotLauncherBlockEntity.@NotNull ModeToggleGroupConfig config) {
        var line = row(blockEntity.uiTextPrefix() + "_mode_toggles_row");
        var name = label(config.label(), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55f);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0f);
        });
        var controls = new UIElement()
                .setId(blockEntity.uiTextPrefix() + "_mode_toggle_controls")
                .layout(layout -> {
                    layout.flex(1);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP);
                });
        // Bitmask of active options, shared by the state listener, which writes it, and every
        // button's click handler, which reads it.
        int[] currentMask = {0};
        // Buttons are built by streaming config.options() in order, so buttons.get(i) belongs to
        // options().get(i); the listener relies on that index match.
        final List<Button> buttons = config.options().stream()
                .map(option -> modeToggleButton(blockEntity, player, config, option, currentMask))
                .toList();
        buttons.forEach(controls::addChild);
        subscriptions.add(blockEntity.state().listen(config.stateKey(), value -> {
            // Each option's button is shown selected when its bit is set; with options on bits 1,
            // 2 and 4 and a mask of 5, the first and third are selected.
            currentMask[0] = value == null ? 0 : value;
            for (int index = 0; index < config.options().size(); index++) {
                final var option = config.options().get(index);
                styleModeToggleButton(buttons.get(index), (currentMask[0] & option.bit()) != 0);
            }
        }, true));
        line.addChildren(name, controls);
        return line;
    }

    private static @NotNull Button modeToggleButton(@NotNull AbstractSingleSlotLauncherBlockEntity blockEntity,
                                                    @NotNull Player player,
                                                    AbstractSingleSlotLauncherBlockEntity.@NotNull ModeToggleGroupConfig config,
                                                    AbstractSingleSlotLauncherBlockEntity.@NotNull ModeToggleOption option,
                                                    int @NotNull [] currentMask) {
        var button = new Button();
        button.noText();
        button.addPreIcon(new ItemStackTexture(option.icon()));
        button.setOnClick(event -> {
            // XOR flips only this option's bit, so with mask 5 a click on bit 2 sends 7 and a
            // click on bit 4 sends 1; currentMask itself changes only when the synced state comes
            // back through the listener.
            var next = currentMask[0] ^ option.bit();
            LdLibCommandBridge.invoke(blockEntity, player, config.commandKey(), next);
        });
        button.style(style -> style.tooltips(option.label()));
        // Buttons start unselected; the state listener in modeTogglePanel sets their real look.
        TaovWeaponUiStyles.setSelected(button, false);
        button.layout(layout -> {
            layout.width(SLOT_SIZE);
            layout.height(SLOT_SIZE);
            layout.justifyContent(AlignContent.CENTER);
            layout.paddingAll(0f);
            layout.flexShrink(0f);
        });
        return button;
    }

    private static void styleModeToggleButton(@NotNull Button button, boolean selected) {
        TaovWeaponUiStyles.setSelected(button, selected);
    }

    private static @NotNull ItemSlot payloadSlot(@NotNull AbstractSingleSlotLauncherBlockEntity blockEntity) {
        // Binds to slot 0 of the block entity's inventory, and placement is allowed only for
        // stacks that inventory.isItemValid accepts for slot 0.
        var handlerSlot = new ItemHandlerSlot(blockEntity.inventory(), 0)
                .setCanPlace(stack -> blockEntity.inventory().isItemValid(0, stack));
        var itemSlot = new ItemSlot(handlerSlot);
        itemSlot.setId(blockEntity.uiTextPrefix() + "_payload_slot");
        itemSlot.layout(layout -> {
            layout.width(SLOT_SIZE);
            layout.height(SLOT_SIZE);
            layout.paddingAll(0f);
            layout.flexShrink(0f);
        });
        itemSlot.style(style -> style.tooltips(TaovWeapons.UI_TEXT.text(blockEntity.uiTextPrefix() + ".tooltip.payload_slot")));
        // The overlay texture is copied per slot, shown only while the slot is empty, and this
        // slot is marked as not a player slot, with a quick-move priority of 10.
        itemSlot.slotStyle(style -> style
                .slotOverlay(ItemSlot.ITEM_SLOT_TEXTURE.copy())
                .showSlotOverlayOnlyEmpty(true)
                .acceptQuickMove(true)
                .isPlayerSlot(false)
                .quickMovePriority(10));
        return itemSlot;
    }

    private static @NotNull InventorySlots playerInventory() {
        var inventory = new InventorySlots();
        inventory.layout(layout -> {
            // At 176 wide the inventory is narrower than the 242-wide root; with the root
            // stretching its children, this fixed width sets its size.
            layout.width(176f);
            layout.height(PLAYER_INVENTORY_HEIGHT);
            layout.flexShrink(0f);
            // Adds 1 unit of top margin, which is not part of the root height sum in render.
            layout.marginTop(GAP - 3f);
        });
        // Every inventory slot gets a 16 by 16 box and the same empty-only overlay, flagged as a
        // player slot.
        inventory.apply(slot -> {
            slot.layout(layout -> {
                layout.width(16f);
                layout.height(16f);
                layout.paddingAll(0f);
            });
            slot.slotStyle(style -> style
                    .slotOverlay(ItemSlot.ITEM_SLOT_TEXTURE.copy())
                    .showSlotOverlayOnlyEmpty(true)
                    .acceptQuickMove(true)
                    .isPlayerSlot(true));
        });
        return inventory;
    }

    private static @NotNull TextField deviceNameField(@NotNull AbstractSingleSlotLauncherBlockEntity blockEntity) {
        var field = new TextField();
        field.setId(blockEntity.uiTextPrefix() + "_device_name_input");
        // The initial name is set here, before deviceNamePanel attaches the text responder, so
        // this call cannot trigger a command.
        field.setText(blockEntity.deviceName());
        field.textFieldStyle(style -> style
                .textColor(INPUT_TEXT_COLOR)
                .cursorColor(INPUT_CURSOR_COLOR)
                .textShadow(false)
                .fontSize(8f));
        field.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
            layout.minWidth(90f);
            layout.paddingHorizontal(2f);
            layout.paddingVertical(1f);
        });
        return field;
    }

    private static @NotNull UIElement window(@NotNull String id, float height) {
        // A full-width column with a fixed height from controlsWindowHeight; flexShrink 0 keeps
        // that height, and the class name ties it to the window styling.
        return new UIElement()
                .setId(id)
                .addClass("__taov_weapon_ui_window__")
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.height(height);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                    layout.paddingAll(WINDOW_PADDING);
                    layout.flexShrink(0f);
                })
                .style(style -> style.overflowVisible(true));
    }

    private static @NotNull UIElement row(@NotNull String id) {
        // Every row is a full-width horizontal strip of ROW_HEIGHT with vertically centred
        // children and no shrinking, matching the per-row term in controlsWindowHeight.
        return new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.widthPercent(100f);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.justifyContent(AlignContent.START);
                    layout.gapAll(GAP);
                    layout.flexShrink(0f);
                });
    }

    private static @NotNull Label label(@NotNull Component text, int color, @NotNull Horizontal horizontal) {
        Label label = new Label();
        label.setText(text);
        // Adaptive sizing is off, so each label's box comes from its layout and not its text; long
        // text uses the HOVER_ROLL wrap mode at roll speed 1.
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1f)
                .textColor(color)
                .textShadow(false)
                .fontSize(8f)
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
        // Overflow is hidden, so text does not spill past the label's box.
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    // Header, device name and payload rows, plus one row per optional mode panel.
    private static float controlsWindowHeight(int modePanelCount) {
        int rows = 3 + modePanelCount;
        // Rows are separated by rows - 1 gaps and padded on both sides; with no mode panels that
        // is 3 * 18 + 2 * 4 + 10 = 72, and with both it is 5 * 18 + 4 * 4 + 10 = 116.
        return rows * ROW_HEIGHT + Math.max(0, rows - 1) * GAP + WINDOW_PADDING * 2f;
    }
}
