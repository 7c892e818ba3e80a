/*
 * Builds the smoke launcher's configuration screen. The screen is a fixed-width column: a controls
 * window holds the title, an editable device name, five slider rows and four ammunition slots, and
 * the player inventory sits below it. The layout heights are computed from the row count before
 * any children are added, so the root and the controls window have fixed sizes. The name field and
 * the sliders read the block entity's state through listeners collected in one subscription bag on
 * the root. They write changes back as commands through LdLibCommandBridge. render wraps the
 * finished tree with the merged stylesheet in a ModularUI for the given player.
 */
package com.brabefen.taov.weapons.content.smokelauncher;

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

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Static-only builder with no instances; every element is made fresh on each render call, and the
 * only shared mutable state lives in per-row closures and ConfigSlider fields.
 */
final class SmokeLauncherUiRenderer {

    /**
     * The 176-wide player inventory fits inside this width after the root's 5-unit padding on each
     * side leaves 244.
     */
    private static final float ROOT_WIDTH = 254.0F;
    private static final float ROW_HEIGHT = 18.0F;
    private static final float SLOT_SIZE = 18.0F;

    private static final float ROOT_PADDING = 5.0F;
    private static final float WINDOW_PADDING = 5.0F;
    private static final float GAP = 4.0F;

    /**
     * Must equal the height given to InventorySlots in playerInventory, because the root height
     * adds this constant rather than measuring the element.
     */
    private static final float PLAYER_INVENTORY_HEIGHT = 70.0F;
    private static final int TEXT_COLOR = 0x202020;
    private static final int MUTED_COLOR = 0x555555;
    private static final int VALUE_COLOR = 0x1E4E67;

    private static final int INPUT_TEXT_COLOR = 0xE8F4FF;
    /**
     * Written with an explicit alpha byte, unlike the other colors, which give only RGB.
     */
    private static final int INPUT_CURSOR_COLOR = 0xFFFFFFFF;

    private SmokeLauncherUiRenderer() {
    }

    /**
     * Entry point: buildRoot assembles the element tree and subscriptions, and the tree becomes a
     * UI with one stylesheet and is bound to the player.
     */
    static @NotNull ModularUI render(
            @NotNull SmokeLauncherBlockEntity blockEntity,
            @NotNull Player player
    ) {
        var bundle = buildRoot(blockEntity, player);
        var ui = UI.of(
                bundle.root(),
                List.of(
                        StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED)
                )
        );
        return ModularUI.of(ui, player);
    }

    private static @NotNull UiElementBundle buildRoot(
            @NotNull SmokeLauncherBlockEntity blockEntity,
            @NotNull Player player
    ) {
        var textPrefix = blockEntity.uiTextPrefix();
        // Each spec pairs a state key to display with a command to send; yaw gives 361 positions
        // from -180 to 180, and each offset gives 49 positions because 3.0 / 0.0625 = 48 steps.
        var sliders = List.of(
                new SliderSpec(
                        "yaw",
                        TaovWeapons.UI_TEXT.text(textPrefix + ".field.yaw"),
                        SmokeLauncherBlockEntity.YAW_DEGREES,
                        SmokeLauncherBlockEntity.SET_YAW_DEGREES,
                        -180.0,
                        180.0,
                        1.0,
                        "%.0f"
                ),
                new SliderSpec(
                        "pitch",
                        TaovWeapons.UI_TEXT.text(textPrefix + ".field.pitch"),
                        SmokeLauncherBlockEntity.PITCH_DEGREES,
                        SmokeLauncherBlockEntity.SET_PITCH_DEGREES,
                        -85.0,
                        85.0,
                        1.0,
                        "%.0f"
                ),
                new SliderSpec(
                        "horizontal",
                        TaovWeapons.UI_TEXT.text(textPrefix + ".field.horizontal"),
                        SmokeLauncherBlockEntity.HORIZONTAL_OFFSET,
                        SmokeLauncherBlockEntity.SET_HORIZONTAL_OFFSET,
                        -1.5,
                        1.5,
                        0.0625,
                        "%.2f"
                ),
                new SliderSpec(
                        "vertical",
                        TaovWeapons.UI_TEXT.text(textPrefix + ".field.vertical"),
                        SmokeLauncherBlockEntity.VERTICAL_OFFSET,
                        SmokeLauncherBlockEntity.SET_VERTICAL_OFFSET,
                        -1.5,
                        1.5,
                        0.0625,
                        "%.2f"
                ),
                new SliderSpec(
                        "forward",
                        TaovWeapons.UI_TEXT.text(textPrefix + ".field.forward"),
                        SmokeLauncherBlockEntity.FORWARD_OFFSET,
                        SmokeLauncherBlockEntity.SET_FORWARD_OFFSET,
                        -1.5,
                        1.5,
                        0.0625,
                        "%.2f"
                )
        );
        // With five sliders this is 8 rows: 8 * 18 + 7 * 4 + 2 * 5 = 182.
        var controlsHeight = controlsWindowHeight(sliders.size());

        var root = new UIElement()
                .setId("smoke_launcher_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    // The root has two children and so one gap: 182 + 70 + 4 + 10 = 266.
                    layout.height(controlsHeight + PLAYER_INVENTORY_HEIGHT + GAP + ROOT_PADDING * 2.0F);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                    layout.paddingAll(ROOT_PADDING);
                });
        TaovWeaponUiStyles.attach(root);
        // The same bag is handed to every builder that listens to block entity state, so all
        // listeners are registered in one place tied to the root.
        var subscriptions = UiSubscriptionBag.attachTo(root);

        var controls = window("smoke_launcher_controls", controlsHeight);
        controls.addChildren(
                header(textPrefix),
                deviceNamePanel(subscriptions, blockEntity, player, textPrefix)
        );
        // The number of rows added here must match the count in controlsWindowHeight; an extra row
        // would not grow the fixed-height window and would spill out, since the window's overflow
        // is visible.
        for (var slider : sliders) {
            controls.addChild(sliderRow(subscriptions, blockEntity, player, slider));
        }
        // Slots bind directly to the block entity's inventory, so item moves act on it without a
        // command.
        controls.addChild(ammunitionPanel(blockEntity.inventory(), textPrefix));

        root.addChildren(
                controls,
                playerInventory()
        );
        return new UiElementBundle(root);
    }

    private static @NotNull UIElement header(
            @NotNull String textPrefix
    ) {
        var header = row("smoke_launcher_header");
        var title = label(
                TaovWeapons.UI_TEXT.text(textPrefix + ".title"),
                TEXT_COLOR,
                Horizontal.LEFT
        );
        title.layout(layout -> {
            // Flex 1 lets the title take the whole row width.
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        header.addChild(title);
        return header;
    }

    /**
     * Trimmed, non-blank edits go out as SET_DEVICE_NAME. The field is overwritten whenever
     * DEVICE_NAME state changes while it has no focus.
     */
    private static @NotNull UIElement deviceNamePanel(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull OnPhysicsBodyBlockEntity blockEntity,
            @NotNull Player player,
            @NotNull String textPrefix
    ) {
        var line = row("smoke_launcher_device_name_row");
        var name = label(TaovWeapons.UI_TEXT.text(textPrefix + ".field.name"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(60.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });

        var field = deviceNameField(blockEntity);
        // Suppresses sending a command while the field is updated from synced state.
        var applyingState = new boolean[]{false};
        // Seeded with the current name so that text equal to what the block entity already holds
        // is never re-sent.
        var lastSent = new String[]{blockEntity.deviceName()};
        field.setTextResponder(value -> {
            if (applyingState[0]) {
                return;
            }
            // Null counts as empty and surrounding spaces are dropped, so typing "  Alpha " sends
            // "Alpha"; clearing the field sends nothing, which keeps the old name on the block
            // entity.
            var next = value == null ? "" : value.trim();
            if (next.isBlank() || next.equals(lastSent[0])) {
                return;
            }
            // Recorded before sending so that further keystrokes which trim to the same text do
            // not resend it.
            lastSent[0] = next;
            LdLibCommandBridge.invoke(blockEntity, player, OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, next);
        });
        subscriptions.add(blockEntity.state().listen(
                OnPhysicsBodyBlockEntity.DEVICE_NAME,
                value -> {
                    // Left alone while focused, so a name synced back mid-typing can't overwrite
                    // newer input.
                    if (field.isFocused()) {
                        return;
                    }
                    // A blank synced value falls back to the block entity's own deviceName().
                    var next = value == null || value.isBlank() ? blockEntity.deviceName() : value;
                    // The flag brackets setText so the responder above returns early and the
                    // synced name is not echoed back as a new command.
                    applyingState[0] = true;
                    field.setText(next);
                    applyingState[0] = false;
                    // Keeps the dedupe baseline equal to what the field now shows.
                    lastSent[0] = next;
                },
                true
        ));

        line.addChildren(name, field);
        return line;
    }

    private static @NotNull UIElement sliderRow(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull OnPhysicsBodyBlockEntity blockEntity,
            @NotNull Player player,
            @NotNull SliderSpec spec
    ) {
        // Layout: fixed 60-wide name, a flexible slider of at least 72, then a fixed 40-wide value
        // readout on the right.
        var row = row("smoke_launcher_" + spec.idSuffix() + "_row");
        var name = label(spec.labelText(), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(60.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });

        // Starts empty and is filled only by ConfigSlider.acceptState, both from synced state and
        // from local drags.
        var value = label(Component.empty(), VALUE_COLOR, Horizontal.RIGHT);
        value.layout(layout -> {
            layout.width(40.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });

        var slider = new ConfigSlider(blockEntity, player, spec, value);
        // acceptState only updates the slider and its label, so state arriving from the block
        // entity never triggers a command back.
        subscriptions.add(blockEntity.state().listen(spec.stateKey(), slider::acceptState, true));
        row.addChildren(name, slider, value);
        return row;
    }

    private static @NotNull UIElement ammunitionPanel(
            @NotNull SmokeLauncherInventory inventory,
            @NotNull String textPrefix
    ) {
        var line = row("smoke_launcher_ammunition_row");
        var name = label(TaovWeapons.UI_TEXT.text(textPrefix + ".field.ammo"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(60.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });

        var slots = new UIElement().layout(layout -> {
            // Four 18-wide slots with three 3-unit gaps need 81, so 84 leaves a small margin; the
            // spacer after it takes the rest of the row.
            layout.width(84.0F);
            layout.height(ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.justifyContent(AlignContent.START);
            layout.gapAll(3.0F);
            layout.flexShrink(0.0F);
        });
        // Indices 0 to 3; the tooltip shows them as 1 to 4.
        for (var i = 0; i < 4; i++) {
            slots.addChild(ammoSlot(inventory, i, textPrefix));
        }

        var spacer = new UIElement().layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        line.addChildren(name, slots, spacer);
        return line;
    }

    private static @NotNull ItemSlot ammoSlot(
            @NotNull SmokeLauncherInventory inventory,
            int slotIndex,
            @NotNull String textPrefix
    ) {
        var handlerSlot = new ItemHandlerSlot(inventory, slotIndex)
                .setCanPlace(stack -> inventory.isItemValid(slotIndex, stack));
        var itemSlot = new ItemSlot(handlerSlot);
        itemSlot.setId("smoke_launcher_ammo_" + slotIndex);
        itemSlot.layout(layout -> {
            layout.width(SLOT_SIZE);
            layout.height(SLOT_SIZE);
            layout.paddingAll(0.0F);
            layout.flexShrink(0.0F);
        });
        itemSlot.style(style -> style.tooltips(new Component[]{
                TaovWeapons.UI_TEXT.text(textPrefix + ".tooltip.ammo_slot", slotIndex + 1)
        }));
        // Marked as non-player slots that take quick moves with priority 10, which separates them
        // from the player-side slots configured in playerInventory.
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
            layout.width(176.0F);
            layout.height(PLAYER_INVENTORY_HEIGHT);
            layout.flexShrink(0.0F);
            layout.marginTop(1.0F);
        });
        inventory.apply(slot -> {
            slot.layout(layout -> {
                // Player slots are drawn 16 by 16, two smaller than the ammunition slots.
                layout.width(SLOT_SIZE - 2.0F);
                layout.height(SLOT_SIZE - 2.0F);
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

    private static @NotNull TextField deviceNameField(
            @NotNull OnPhysicsBodyBlockEntity blockEntity
    ) {
        var field = new TextField();
        field.setId("smoke_launcher_device_name_input");
        // The initial text comes straight from the block entity; deviceNamePanel's listener
        // replaces it later when state changes.
        field.setText(blockEntity.deviceName());
        field.textFieldStyle(style -> style
                .textColor(INPUT_TEXT_COLOR)
                .cursorColor(INPUT_CURSOR_COLOR)
                .textShadow(false)
                .fontSize(8.0F));
        field.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
            layout.minWidth(96.0F);
            layout.paddingHorizontal(2.0F);
            layout.paddingVertical(1.0F);
        });
        return field;
    }

    /**
     * A ProgressBar used as a draggable slider: its range is the spec's min and max, its own label
     * is hidden, and the value is shown in the separate label in the row; value caches the last
     * snapped value so repeated positions send nothing.
     */
    private static final class ConfigSlider extends ProgressBar {

        private final OnPhysicsBodyBlockEntity blockEntity;
        private final Player player;
        private final SliderSpec spec;
        private final Label valueLabel;
        /**
         * Starts at 0.0 to match the initial progress; until state arrives, a click that snaps to
         * 0 sends no command.
         */
        private double value;

        private ConfigSlider(
                @NotNull OnPhysicsBodyBlockEntity blockEntity,
                @NotNull Player player,
                @NotNull SliderSpec spec,
                @NotNull Label valueLabel
        ) {
            this.blockEntity = blockEntity;
            this.player = player;
            this.spec = spec;
            this.valueLabel = valueLabel;

            setRange((float) spec.min(), (float) spec.max());
            setProgress(0.0F);
            label(label -> label.setDisplay(false));
            layout(layout -> {
                layout.flex(1.0F);
                layout.height(12.0F);
                layout.minWidth(72.0F);
            });

            // Only the left button (0) starts a drag; the first value is applied on the press
            // itself, and startDrag makes later pointer movement arrive as dragSourceUpdate.
            addEventListener("mouseDown", event -> {
                if (event.button != 0) {
                    return;
                }
                applyMouse(event.x);
                startDrag(null, null);
                event.hasHandler = true;
                // Stopping propagation keeps parent elements from also handling the press.
                event.stopPropagation();
            });
            addEventListener("dragSourceUpdate", event -> {
                applyMouse(event.x);
                event.hasHandler = true;
                event.stopPropagation();
            });
            // Nothing is sent on release, because each change was already sent during the drag.
            addEventListener("dragEnd", event -> {
                event.hasHandler = true;
                event.stopPropagation();
            });
        }

        /**
         * Example for an offset: 0.07 / 0.0625 = 1.12 rounds to 1, giving 0.0625, which "%.2f"
         * shows as "0.06".
         */
        private void acceptState(double nextValue) {
            value = snap(nextValue);
            setProgress((float) value);
            valueLabel.setText(TaovWeapons.UI_TEXT.text("common.value", format(value)));
        }

        private void applyMouse(float mouseX) {
            // The width floor of 1 avoids dividing by zero before layout has given the slider a
            // size.
            var width = Math.max(1.0F, getSizeWidth());
            // The pointer position is made relative to the slider's left edge and clamped to 0..1;
            // for yaw, a ratio of 0.5 gives -180 + 0.5 * 360 = 0.
            var ratio = Math.max(0.0, Math.min(1.0, (mouseX - getPositionX()) / width));
            var raw = spec.min() + ratio * (spec.max() - spec.min());
            var snapped = snap(raw);
            // Exact comparison after snapping, so moving within one step does not update the UI or
            // send a command.
            if (Double.compare(snapped, value) == 0) {
                return;
            }
            // The UI updates at once, before the server applies the command; the later state echo
            // snaps to the same value.
            acceptState(snapped);
            LdLibCommandBridge.invoke(blockEntity, player, spec.command(), snapped);
        }

        /**
         * Clamps first and then rounds to the nearest multiple of step counted from zero; every
         * spec's min and max are themselves multiples of their step, e.g. -1.5 / 0.0625 = -24, so
         * the ends stay reachable.
         */
        private double snap(double raw) {
            var clamped = Math.max(spec.min(), Math.min(spec.max(), raw));
            return Math.round(clamped / spec.step()) * spec.step();
        }

        private @NotNull String format(double raw) {
            // Locale.ROOT keeps a period as the decimal separator whatever the player's locale.
            return String.format(Locale.ROOT, spec.format(), raw);
        }
    }

    /**
     * Fixed height from controlsWindowHeight, full width of the root's content box, with children
     * stretched across and spaced by GAP.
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
     * Every row has the same fixed height, which controlsWindowHeight relies on.
     */
    private static @NotNull UIElement row(@NotNull String id) {
        return new UIElement().setId(id).layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(GAP);
            layout.flexShrink(0.0F);
        });
    }

    /**
     * All labels have a fixed size rather than an adaptive one, and any overflow is clipped, so
     * long translations stay inside their column.
     */
    private static @NotNull Label label(
            @NotNull Component text,
            int color,
            @NotNull Horizontal horizontal
    ) {
        var label = new Label();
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

    // Header, device name and ammunition rows plus one row per slider.
    private static float controlsWindowHeight(int sliderRows) {
        // Three fixed rows are added to the slider count.
        var rows = 3 + sliderRows;
        // n rows need n - 1 gaps, and the max guards the count against going below zero.
        return rows * ROW_HEIGHT + Math.max(0, rows - 1) * GAP + WINDOW_PADDING * 2.0F;
    }

    /**
     * stateKey is read for display and command is written on change; min, max and step bound both
     * the progress range and the snapping, and format is applied with Locale.ROOT.
     */
    private record SliderSpec(
            @NotNull String idSuffix,
            @NotNull Component labelText,
            @NotNull StateKey<Double> stateKey,
            @NotNull CommandKey<Double> command,
            double min,
            double max,
            double step,
            @NotNull String format
    ) {
    }

    /**
     * Holds only the root element, and render uses nothing else from it.
     */
    private record UiElementBundle(UIElement root) {
    }
}
