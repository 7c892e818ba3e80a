/*
 * Builds the container screen for both machine gun block entities. The two public render overloads
 * pack each gun's state keys, barrel count, heat limit and offset sliders into a UiContext. One
 * private render then lays out a fixed-width column holding a controls window above the player
 * inventory. Each live row listens to the block entity's state through a UiSubscriptionBag
 * attached to the root, and user edits go back as commands through LdLibCommandBridge. The
 * controls window height is computed up front from the row count, so a new row also needs a change
 * in controlsWindowHeight.
 */
package com.brabefen.taov.weapons.content.machinegun;

import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ProgressBar;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.inventory.InventorySlots;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

final class MachineGunUiRenderer {

    /**
     * The player inventory below is 176 wide and does not stretch, so this width leaves room on
     * its right side.
     */
    private static final float ROOT_WIDTH = 242.0F;
    private static final float ROW_HEIGHT = 18.0F;
    private static final float SLOT_SIZE = 18.0F;
    private static final float ROOT_PADDING = 5.0F;
    private static final float WINDOW_PADDING = ROOT_PADDING;
    private static final float GAP = 4.0F;
    /**
     * This value sizes the inventory element, and it is also one term of the root height sum, so
     * the two must stay equal.
     */
    private static final float PLAYER_INVENTORY_HEIGHT = 70.0F;
    private static final int TEXT_COLOR = 0x202020;
    private static final int MUTED_COLOR = 0x555555;
    private static final int VALUE_COLOR = 0x1E4E67;
    private static final int INPUT_TEXT_COLOR = 0xE8F4FF;
    /**
     * Unlike the label colors, this one carries an explicit fully opaque alpha byte.
     */
    private static final int INPUT_CURSOR_COLOR = 0xFFFFFFFF;

    private MachineGunUiRenderer() {
    }

    /**
     * For the plain gun, the barrel count comes from parallelCount and heat is scaled against a
     * limit of 200. It has only horizontal and vertical offset sliders.
     */
    static @NotNull ModularUI render(@NotNull MachineGunBlockEntity blockEntity, @NotNull Player player) {
        return render(new UiContext(
                blockEntity,
                blockEntity.uiTextPrefix(),
                blockEntity.inventory(),
                blockEntity.parallelCount(),
                MachineGunBlockEntity.HEAT,
                MachineGunBlockEntity.OVERHEATED,
                200,
                List.of(
                        new OffsetBinding("horizontal",
                                TaovWeapons.UI_TEXT.text(blockEntity.uiTextPrefix() + ".field.horizontal"),
                                MachineGunBlockEntity.HORIZONTAL_OFFSET,
                                MachineGunBlockEntity.SET_HORIZONTAL_OFFSET),
                        new OffsetBinding("vertical",
                                TaovWeapons.UI_TEXT.text(blockEntity.uiTextPrefix() + ".field.vertical"),
                                MachineGunBlockEntity.VERTICAL_OFFSET,
                                MachineGunBlockEntity.SET_VERTICAL_OFFSET))),
                player);
    }

    /**
     * For the control seat variant, barrelCount and a heat limit of 440 are used, and a third
     * forward slider is added. That makes the controls window taller by one row and one gap.
     */
    static @NotNull ModularUI render(@NotNull ControlSeatMachineGunBlockEntity blockEntity, @NotNull Player player) {
        return render(new UiContext(
                blockEntity,
                blockEntity.uiTextPrefix(),
                blockEntity.inventory(),
                blockEntity.barrelCount(),
                ControlSeatMachineGunBlockEntity.HEAT,
                ControlSeatMachineGunBlockEntity.OVERHEATED,
                440,
                List.of(
                        new OffsetBinding("horizontal",
                                TaovWeapons.UI_TEXT.text(blockEntity.uiTextPrefix() + ".field.horizontal"),
                                ControlSeatMachineGunBlockEntity.HORIZONTAL_OFFSET,
                                ControlSeatMachineGunBlockEntity.SET_HORIZONTAL_OFFSET),
                        new OffsetBinding("vertical",
                                TaovWeapons.UI_TEXT.text(blockEntity.uiTextPrefix() + ".field.vertical"),
                                ControlSeatMachineGunBlockEntity.VERTICAL_OFFSET,
                                ControlSeatMachineGunBlockEntity.SET_VERTICAL_OFFSET),
                        new OffsetBinding("forward",
                                TaovWeapons.UI_TEXT.text(blockEntity.uiTextPrefix() + ".field.forward"),
                                ControlSeatMachineGunBlockEntity.FORWARD_OFFSET,
                                ControlSeatMachineGunBlockEntity.SET_FORWARD_OFFSET))),
                player);
    }

    private static @NotNull ModularUI render(@NotNull UiContext context, @NotNull Player player) {
        // This is computed before the root, because the root's fixed height is built from it.
        float controlsHeight = controlsWindowHeight(context);

        UIElement root = new UIElement().setId("machine_gun_root").layout(layout -> {
            layout.width(ROOT_WIDTH);
            // For the plain gun, the controls are 138 high, so the root is 138 + 70 + 4 + 10 =
            // 222. For the control seat gun, the controls are 160 high, so the root is 244.
            layout.height(controlsHeight + PLAYER_INVENTORY_HEIGHT + GAP + ROOT_PADDING * 2.0F);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(GAP);
            layout.paddingAll(ROOT_PADDING);
        });
        TaovWeaponUiStyles.attach(root);
        // Every state listener made below is added to this bag, so the bag must exist before any
        // row is built.
        UiSubscriptionBag subscriptions = UiSubscriptionBag.attachTo(root);

        UIElement[] offsetRows = offsetRows(context, player, subscriptions);

        UIElement controls = window("machine_gun_controls", controlsHeight);
        // The order in which children are added sets the vertical order: header, name, offset
        // sliders, heat, then ammunition. This gives the four fixed rows plus the offsets that
        // controlsWindowHeight counts.
        controls.addChildren(header(context),
                deviceNamePanel(subscriptions, context.blockEntity(), player, context.textPrefix()));
        controls.addChildren(offsetRows);
        controls.addChild(heatPanel(context, subscriptions));
        controls.addChild(ammunitionPanel(context.inventory(), context.textPrefix()));

        root.addChildren(controls, playerInventory());

        return ModularUI.of(
                UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))),
                player);
    }

    /**
     * The title takes whatever width is left, and the barrel count label stays 70 wide. The count
     * is written once at build time with no state listener, so it does not change while the screen
     * is open.
     */
    private static @NotNull UIElement header(@NotNull UiContext context) {
        UIElement header = row("machine_gun_header");
        Label title = label(TaovWeapons.UI_TEXT.text(context.textPrefix() + ".title"),
                TEXT_COLOR,
                Horizontal.LEFT);
        title.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        Label barrels = label(Component.empty(), MUTED_COLOR, Horizontal.RIGHT);
        barrels.layout(layout -> {
            layout.width(70.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        barrels.setText(TaovWeapons.UI_TEXT.text(context.textPrefix() + ".barrel_count", context.barrelCount()));
        header.addChildren(title, barrels);
        return header;
    }

    /**
     * Keeps the text field and the synced DEVICE_NAME state in step both ways. User edits send
     * SET_DEVICE_NAME, and state updates write into the field. The shared flags stop each
     * direction from echoing into the other.
     */
    private static @NotNull UIElement deviceNamePanel(@NotNull UiSubscriptionBag subscriptions,
                                                      @NotNull OnPhysicsBodyBlockEntity blockEntity,
                                                      @NotNull Player player,
                                                      @NotNull String textPrefix) {
        UIElement line = row("machine_gun_device_name_row");

        Label name = label(TaovWeapons.UI_TEXT.text(textPrefix + ".field.name"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });

        TextField field = deviceNameField(blockEntity);

        // One-element arrays let both lambdas below share flags they can change, since captured
        // locals must be effectively final.
        boolean[] applyingState = {false};
        String[] lastSent = {blockEntity.deviceName()};
        field.setTextResponder(value -> {
            if (applyingState[0]) {
                return;
            }
            // The input is trimmed, and blank names are never sent. A name equal to the last one
            // sent is skipped, so typing " Alpha " when "Alpha" was last sent sends nothing.
            String next = value == null ? "" : value.trim();
            if (next.isBlank() || next.equals(lastSent[0])) {
                return;
            }
            lastSent[0] = next;
            // A command goes out on each keystroke that changes the trimmed, non-blank text, not
            // only when editing ends.
            LdLibCommandBridge.invoke(blockEntity, player, OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, next);
        });

        subscriptions.add(blockEntity.state().listen(OnPhysicsBodyBlockEntity.DEVICE_NAME, value -> {
            // Left alone while focused, so a name synced back mid-typing can't overwrite
            // newer input.
            if (field.isFocused()) {
                return;
            }
            // A null or blank synced name falls back to the block entity's own deviceName().
            String next = value == null || value.isBlank() ? blockEntity.deviceName() : value;
            // If setText fires the text responder, this flag makes the responder return early
            // instead of sending the synced name straight back as a command.
            applyingState[0] = true;
            field.setText(next);
            applyingState[0] = false;
            // Recording the synced name means retyping it does not send a redundant command.
            lastSent[0] = next;
        }, true));

        line.addChildren(name, field);
        return line;
    }

    /**
     * Each row is a 55-wide label, a slider that fills the remaining width, and a 34-wide value
     * label. The slider updates that value label itself.
     */
    private static @NotNull UIElement sliderRow(@NotNull UiSubscriptionBag subscriptions,
                                                @NotNull OnPhysicsBodyBlockEntity blockEntity,
                                                @NotNull Player player,
                                                @NotNull String idSuffix,
                                                @NotNull Component labelText,
                                                @NotNull StateKey<Double> stateKey,
                                                @NotNull CommandKey<Double> command) {
        UIElement row = row("machine_gun_" + idSuffix + "_row");
        Label name = label(labelText, MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        Label value = label(Component.empty(), VALUE_COLOR, Horizontal.RIGHT);
        value.layout(layout -> {
            layout.width(34.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });

        OffsetSlider slider = new OffsetSlider(blockEntity, player, command, value);
        // State updates go through acceptState, which moves the slider and label without sending a
        // command. Only mouse input on the slider sends one.
        subscriptions.add(blockEntity.state().listen(stateKey, slider::acceptState, true));
        row.addChildren(name, slider, value);
        return row;
    }

    /**
     * Builds one slider row per binding, in list order. An empty offsets list yields no rows.
     */
    private static UIElement @NotNull [] offsetRows(@NotNull UiContext context,
                                                    @NotNull Player player,
                                                    @NotNull UiSubscriptionBag subscriptions) {
        List<UIElement> rows = new ArrayList<>(context.offsets().size());
        for (OffsetBinding offset : context.offsets()) {
            rows.add(sliderRow(subscriptions,
                    context.blockEntity(),
                    player,
                    offset.idSuffix(),
                    offset.labelText(),
                    offset.stateKey(),
                    offset.command()));
        }
        return rows.toArray(UIElement[]::new);
    }

    private static @NotNull UIElement heatPanel(@NotNull UiContext context,
                                                @NotNull UiSubscriptionBag subscriptions) {
        UIElement line = row("machine_gun_heat_row");

        Label name = label(TaovWeapons.UI_TEXT.text(context.textPrefix() + ".field.heat"),
                MUTED_COLOR,
                Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });

        // The bar shows heat as a fraction from 0 to 1. The percentage appears in the separate
        // value label.
        ProgressBar bar = new ProgressBar();
        bar.setRange(0.0F, 1.0F);
        bar.setProgress(0.0F);
        bar.label(label -> label.setDisplay(false));
        bar.layout(layout -> {
            layout.flex(1.0F);
            layout.height(12.0F);
            layout.minWidth(70.0F);
        });
        Label value = label(Component.empty(), VALUE_COLOR, Horizontal.RIGHT);
        value.layout(layout -> {
            layout.width(34.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });

        subscriptions.add(context.blockEntity().state().listen(context.heatKey(),
                heat -> updateHeatDisplay(context, bar, value, heat),
                true));
        // The overheated listener gets only the boolean, so it reads the current heat back from
        // state and redraws the same display.
        subscriptions.add(context.blockEntity().state().listen(context.overheatedKey(),
                overheated -> updateHeatDisplay(context, bar, value, context.blockEntity().state().get(context.heatKey())),
                true));

        line.addChildren(name, bar, value);
        return line;
    }

    private static @NotNull UIElement ammunitionPanel(@NotNull MachineGunInventory inventory, @NotNull String textPrefix) {
        UIElement line = row("machine_gun_ammunition_row");

        Label name = label(TaovWeapons.UI_TEXT.text(textPrefix + ".field.ammo"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });

        // Four 18-wide slots with three 3-wide gaps take 81 of these 84 units. The spacer after
        // them absorbs the rest of the row.
        UIElement slots = new UIElement().layout(layout -> {
            layout.width(84.0F);
            layout.height(ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.justifyContent(AlignContent.START);
            layout.gapAll(3.0F);
            layout.flexShrink(0.0F);
        });
        // Slot indices 0 to 3 are fixed here, so the inventory must expose at least four slots.
        for (int i = 0; i < 4; i++) {
            slots.addChild(ammoSlot(inventory, i, textPrefix));
        }
        UIElement spacer = new UIElement().layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });

        line.addChildren(name, slots, spacer);
        return line;
    }

    /**
     * This is the standard 176 by 70 player inventory grid. Its slots are 16 square with no
     * padding and are flagged as player slots that take part in quick moves.
     */
    private static @NotNull InventorySlots playerInventory() {
        InventorySlots inventory = new InventorySlots();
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

    private static @NotNull ItemSlot ammoSlot(@NotNull MachineGunInventory inventory, int slotIndex, @NotNull String textPrefix) {
        // An item can be placed only where the machine gun inventory accepts it for this exact
        // slot index.
        var handlerSlot = new ItemHandlerSlot(inventory, slotIndex)
                .setCanPlace(stack -> inventory.isItemValid(slotIndex, stack));
        ItemSlot slot = new ItemSlot(handlerSlot);
        slot.setId("machine_gun_ammo_" + slotIndex);
        slot.layout(layout -> {
            layout.width(SLOT_SIZE);
            layout.height(SLOT_SIZE);
            layout.paddingAll(0.0F);
            layout.flexShrink(0.0F);
        });
        // The tooltip numbers slots from 1, so the slot at index 0 shows as slot 1.
        slot.style(style -> style.tooltips(TaovWeapons.UI_TEXT.text(
                textPrefix + ".tooltip.ammo_slot",
                slotIndex + 1)));
        // These slots are marked as non-player slots and given quick-move priority 10. This sets
        // them apart from the player's slots when items are quick-moved.
        slot.slotStyle(style -> style
                .slotOverlay(ItemSlot.ITEM_SLOT_TEXTURE.copy())
                .showSlotOverlayOnlyEmpty(true)
                .acceptQuickMove(true)
                .isPlayerSlot(false)
                .quickMovePriority(10));
        return slot;
    }

    /**
     * The field starts with the current device name, and deviceNamePanel keeps it updated
     * afterward. It fills the row beside the label but never gets narrower than 90.
     */
    private static @NotNull TextField deviceNameField(@NotNull OnPhysicsBodyBlockEntity blockEntity) {
        TextField field = new TextField();
        field.setId("machine_gun_device_name_input");
        field.setText(blockEntity.deviceName());
        field.textFieldStyle(style -> style
                .textColor(INPUT_TEXT_COLOR)
                .cursorColor(INPUT_CURSOR_COLOR)
                .textShadow(false)
                .fontSize(8.0F));
        field.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
            layout.minWidth(90.0F);
            layout.paddingHorizontal(2.0F);
            layout.paddingVertical(1.0F);
        });
        return field;
    }

    /**
     * The window is full width with a fixed height passed in by the caller. Its children stack in
     * a column, and the CSS class lets the attached stylesheet style it.
     */
    private static @NotNull UIElement window(@NotNull String id, float height) {
        return new UIElement()
                .setId(id)
                .addClass("__taov_weapon_ui_window__")
                .layout(layout -> {
                    layout.widthPercent(100.0F);
                    layout.height(height);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                    layout.paddingAll(WINDOW_PADDING);
                    layout.flexShrink(0.0F);
                })
                .style(style -> style.overflowVisible(true));
    }

    /**
     * A row is full width and exactly one row high, with its children centered vertically.
     * Children that should not shrink must set flexShrink themselves.
     */
    private static @NotNull UIElement row(@NotNull String id) {
        return new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.widthPercent(100.0F);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP);
                    layout.flexShrink(0.0F);
                });
    }

    /**
     * Labels keep the size set by their layout instead of fitting their text. Text that is too
     * long is clipped by the hidden overflow and uses the HOVER_ROLL wrap mode.
     */
    private static @NotNull Label label(@NotNull Component text, int color, @NotNull Horizontal horizontal) {
        Label label = new Label();
        label.setText(text);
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
        return label;
    }

    private static float controlsWindowHeight(@NotNull UiContext context) {
        // The four fixed rows are the header, name, heat and ammunition, plus one row per offset
        // slider.
        int rows = 4 + context.offsets().size();
        // With six rows this gives 6 × 18 + 5 × 4 + 2 × 5 = 138. With seven rows it gives 160.
        return rows * ROW_HEIGHT + Math.max(0, rows - 1) * GAP + WINDOW_PADDING * 2.0F;
    }

    private static void updateHeatDisplay(@NotNull UiContext context,
                                           @NotNull ProgressBar bar,
                                           @NotNull Label value,
                                           int heat) {
        // The cast avoids integer division, and the result is clamped to 0 to 1. With a limit of
        // 200, a heat of 150 gives 0.75. With a limit of 440, a heat of 500 is held at 1.0, and
        // negative heat shows as 0.
        double ratio = Math.max(0.0, Math.min(1.0, (double) heat / context.heatLimit()));
        bar.setProgress((float) ratio);
        // The ratio is rounded to a whole percent with the root locale, so 0.755 shows as "76%"
        // whatever the player's language is.
        value.setText(TaovWeapons.UI_TEXT.text("common.value", String.format(Locale.ROOT, "%.0f%%", ratio * 100.0)));
    }

    /**
     * Holds one slider row: the suffix for its element id, its label, the state key it displays,
     * and the command it sends when dragged.
     */
    private record OffsetBinding(
            String idSuffix,
            Component labelText,
            StateKey<Double> stateKey,
            CommandKey<Double> command
    ) {
    }

    /**
     * The compact constructor below normalizes the values so the builders can use them without
     * checking.
     */
    private record UiContext(
            OnPhysicsBodyBlockEntity blockEntity,
            String textPrefix,
            MachineGunInventory inventory,
            int barrelCount,
            StateKey<Integer> heatKey,
            StateKey<Boolean> overheatedKey,
            int heatLimit,
            List<OffsetBinding> offsets
    ) {
        private UiContext {
            // A null or blank prefix falls back to "machine_gun" for every translation key built
            // from it.
            textPrefix = textPrefix == null || textPrefix.isBlank() ? "machine_gun" : textPrefix;
            barrelCount = Math.max(1, barrelCount);
            // A minimum of 1 keeps the division in updateHeatDisplay from dividing by zero.
            heatLimit = Math.max(1, heatLimit);
            // A null list becomes empty. List.copyOf makes an unmodifiable copy and throws if the
            // list holds a null element.
            offsets = offsets == null ? List.of() : List.copyOf(offsets);
        }
    }

    /**
     * A progress bar used as a horizontal slider from -1.5 to 1.5. Clicking or dragging maps the
     * mouse position onto that range and snaps it to 1/16 steps. Each change is applied locally
     * and sent as a command, while synced state only updates the display.
     */
    private static final class OffsetSlider extends ProgressBar {
        private final OnPhysicsBodyBlockEntity blockEntity;
        private final Player player;
        private final CommandKey<Double> command;
        private final Label valueLabel;
        /**
         * This is the last snapped value shown, whether it came from state or from the mouse.
         * applyMouse compares against it to skip repeated commands.
         */
        private double value;

        private OffsetSlider(@NotNull OnPhysicsBodyBlockEntity blockEntity,
                             @NotNull Player player,
                             @NotNull CommandKey<Double> command,
                             @NotNull Label valueLabel) {
            this.blockEntity = blockEntity;
            this.player = player;
            this.command = command;
            this.valueLabel = valueLabel;
            // This range must match the -1.5 and 3.0 used in applyMouse and the clamp in snap.
            setRange(-1.5F, 1.5F);
            setProgress(0.0F);
            label(label -> label.setDisplay(false));
            layout(layout -> {
                layout.flex(1.0F);
                layout.height(12.0F);
                layout.minWidth(70.0F);
            });

            // Only the left button reacts. It applies the clicked position at once, then starts a
            // drag so that later movement arrives as dragSourceUpdate events.
            addEventListener("mouseDown", event -> {
                if (event.button != 0) {
                    return;
                }
                applyMouse(event.x);
                startDrag(null, null);
                event.hasHandler = true;
                event.stopPropagation();
            });
            addEventListener("dragSourceUpdate", event -> {
                applyMouse(event.x);
                event.hasHandler = true;
                event.stopPropagation();
            });
            // Releasing sends nothing, because each move during the drag has already sent its
            // value. The event is only consumed here.
            addEventListener("dragEnd", event -> {
                event.hasHandler = true;
                event.stopPropagation();
            });
        }

        private void acceptState(double nextValue) {
            // Incoming values are snapped too, so a synced 0.7 shows as 0.6875 and is labeled
            // "0.69".
            value = snap(nextValue);
            setProgress((float) value);
            valueLabel.setText(TaovWeapons.UI_TEXT.text("common.value", format(value)));
        }

        private void applyMouse(float mouseX) {
            // The width is held at 1 or more so an element not yet laid out does not divide by
            // zero.
            float width = Math.max(1.0F, getSizeWidth());
            double ratio = Math.max(0.0, Math.min(1.0, (mouseX - getPositionX()) / width));
            // With a width of 100 and the mouse 75 past the left edge, the ratio is 0.75. The raw
            // value is -1.5 + 2.25 = 0.75, which is exactly 12 steps.
            double raw = -1.5 + ratio * 3.0;
            double snapped = snap(raw);
            // Movement within one 1/16 step leaves the snapped value the same, so no duplicate
            // command is sent.
            if (Double.compare(snapped, value) == 0) {
                return;
            }
            acceptState(snapped);
            LdLibCommandBridge.invoke(blockEntity, player, command, snapped);
        }

        // Clamps to the slider range and rounds to 1/16 steps.
        private static double snap(double value) {
            double clamped = Math.max(-1.5, Math.min(1.5, value));
            // For example, 1.03 / 0.0625 = 16.48, which rounds to 16, giving 1.0. Values outside
            // the range are clamped first, so 2.0 gives 1.5.
            return Math.round(clamped / 0.0625) * 0.0625;
        }

        private static @NotNull String format(double value) {
            // The root locale always uses a dot for decimals. Two places show most 1/16 steps
            // rounded, so 0.0625 reads as "0.06".
            return String.format(Locale.ROOT, "%.2f", value);
        }
    }

}
