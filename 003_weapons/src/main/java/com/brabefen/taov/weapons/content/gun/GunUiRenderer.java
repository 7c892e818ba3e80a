/*
 * Builds the gun's LDLib control panel for one player: a fixed-width root holding a single six-row
 * window. The rows are a title, a device-name field, horizontal and vertical offset sliders, and
 * ammo and heat readouts. Each row follows the block entity's synced state by listening on a state
 * key, and every listener goes into one UiSubscriptionBag attached to the root. Edits go the other
 * way as commands sent through LdLibCommandBridge: the name field sends SET_DEVICE_NAME and each
 * slider sends its own offset command. Rows keep one-element arrays as mutable state shared
 * between their listeners and input handlers.
 */
package com.brabefen.taov.weapons.content.gun;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ProgressBar;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

final class GunUiRenderer {

    /**
     * Root width is fixed; rows fill it because both the root and the window stretch their
     * children.
     */
    private static final float ROOT_WIDTH = 254.0F;
    /**
     * Used by every row, label and text field, and combined with GAP and WINDOW_PADDING in
     * windowHeight, so changing it resizes the whole panel.
     */
    private static final float ROW_HEIGHT = 18.0F;
    private static final float ROOT_PADDING = 5.0F;
    private static final float WINDOW_PADDING = 5.0F;
    private static final float GAP = 4.0F;
    private static final int TEXT_COLOR = 0x202020;
    private static final int MUTED_COLOR = 0x555555;
    private static final int VALUE_COLOR = 0x1E4E67;
    private static final int INPUT_TEXT_COLOR = 0xE8F4FF;
    /**
     * Written with eight hex digits, so unlike the six-digit text colours it carries an alpha
     * byte.
     */
    private static final int INPUT_CURSOR_COLOR = 0xFFFFFFFF;

    private GunUiRenderer() {
    }

    /**
     * Builds a fresh tree on each call, so each opening gets its own listeners and row state.
     */
    static @NotNull ModularUI render(
            @NotNull GunBlockEntity blockEntity,
            @NotNull Player player
    ) {
        UIElement root = new UIElement()
                .setId("gun_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    // Root height is the six-row window plus root padding on both sides:
                    // windowHeight(6) = 6*18 + 5*4 + 2*5 = 138, plus 2*5 gives 148.
                    layout.height(windowHeight(6) + ROOT_PADDING * 2.0F);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.paddingAll(ROOT_PADDING);
                });

        TaovWeaponUiStyles.attach(root);
        // Every state listener registered while the rows are built is added to this one bag
        // attached to the root.
        UiSubscriptionBag subscriptions = UiSubscriptionBag.attachTo(root);
        // The row count given here must match the number of children added below, or the fixed
        // window height no longer fits them.
        UIElement controls = window("gun_controls", windowHeight(6));
        controls.addChildren(
                header(blockEntity.uiTextPrefix()),
                deviceNamePanel(subscriptions, blockEntity, player, blockEntity.uiTextPrefix()),
                sliderRow(subscriptions, blockEntity, player, "horizontal", TaovWeapons.UI_TEXT.text("gun.field.horizontal"), GunBlockEntity.HORIZONTAL_OFFSET, GunBlockEntity.SET_HORIZONTAL_OFFSET),
                sliderRow(subscriptions, blockEntity, player, "vertical", TaovWeapons.UI_TEXT.text("gun.field.vertical"), GunBlockEntity.VERTICAL_OFFSET, GunBlockEntity.SET_VERTICAL_OFFSET),
                numericRow(subscriptions, "ammo", TaovWeapons.UI_TEXT.text("gun.field.ammo"), blockEntity, GunBlockEntity.REMAINING_AMMO),
                heatRow(subscriptions, blockEntity)
        );
        root.addChild(controls);

        // The tree is wrapped with the merged stylesheet and bound to the viewing player.
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))), player);
    }

    private static @NotNull UIElement header(@NotNull String textPrefix) {
        UIElement header = row("gun_header");
        Label title = label(TaovWeapons.UI_TEXT.text(textPrefix + ".title"), TEXT_COLOR, Horizontal.LEFT);
        title.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        header.addChild(title);
        return header;
    }

    private static @NotNull UIElement deviceNamePanel(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull OnPhysicsBodyBlockEntity blockEntity,
            @NotNull Player player,
            @NotNull String textPrefix
    ) {
        UIElement line = row("gun_device_name_row");
        Label name = label(TaovWeapons.UI_TEXT.text(textPrefix + ".field.name"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(78.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        TextField field = textField("gun_device_name_input", blockEntity.deviceName());
        // applyingState is raised while the state listener writes into the field, so the responder
        // ignores text that came from sync rather than from typing.
        boolean[] applyingState = {false};
        // lastSent holds the last name sent or received, so the same name is not sent twice.
        String[] lastSent = {blockEntity.deviceName()};
        field.setTextResponder(value -> {
            if (applyingState[0]) {
                return;
            }
            // Input is trimmed and null counts as empty. Blank names are never sent, so clearing
            // the field leaves the stored name as it was. For example, typing "Turret " sends
            // "Turret", and a further trailing space sends nothing because the trimmed text equals
            // lastSent.
            String next = value == null ? "" : value.trim();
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
            // A null or blank synced value falls back to the block entity's current deviceName(),
            // so the field is not emptied.
            String next = value == null || value.isBlank() ? blockEntity.deviceName() : value;
            applyingState[0] = true;
            field.setText(next);
            applyingState[0] = false;
            // Recording the synced name means a later edit back to that same name counts as
            // already sent.
            lastSent[0] = next;
        }, true));
        line.addChildren(name, field);
        return line;
    }

    private static @NotNull UIElement sliderRow(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull OnPhysicsBodyBlockEntity blockEntity,
            @NotNull Player player,
            @NotNull String id,
            @NotNull Component labelText,
            @NotNull StateKey<Double> stateKey,
            @NotNull CommandKey<Double> command
    ) {
        UIElement line = row("gun_" + id + "_row");
        Label name = label(labelText, MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(78.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        // The value label has a fixed width and does not shrink, so the slider, with flex 1, takes
        // whatever is left after the 78-unit name column.
        Label value = label(Component.empty(), VALUE_COLOR, Horizontal.RIGHT);
        value.layout(layout -> {
            layout.width(34.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        // The slider owns the value label and rewrites it whenever its value changes, whether from
        // state or from dragging.
        OffsetSlider slider = new OffsetSlider(blockEntity, player, command, value);
        // Synced values go through acceptState, which snaps them to the same grid the slider
        // sends.
        subscriptions.add(blockEntity.state().listen(stateKey, slider::acceptState, true));
        line.addChildren(name, slider, value);
        return line;
    }

    private static @NotNull UIElement numericRow(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull String id,
            @NotNull Component labelText,
            @NotNull GunBlockEntity blockEntity,
            @NotNull StateKey<Integer> stateKey
    ) {
        UIElement line = row("gun_" + id + "_row");
        Label name = label(labelText, MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(78.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        Label value = label(Component.empty(), VALUE_COLOR, Horizontal.RIGHT);
        value.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        // A null ammo count is shown as 0.
        subscriptions.add(blockEntity.state().listen(stateKey, next -> value.setText(TaovWeapons.UI_TEXT.text("common.value", String.valueOf(next == null ? 0 : next))), true));
        line.addChildren(name, value);
        return line;
    }

    private static @NotNull UIElement heatRow(@NotNull UiSubscriptionBag subscriptions, @NotNull GunBlockEntity blockEntity) {
        UIElement line = row("gun_heat_row");
        Label name = label(TaovWeapons.UI_TEXT.text("gun.field.heat"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(78.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        Label value = label(Component.empty(), VALUE_COLOR, Horizontal.RIGHT);
        value.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        // Both values start from the block entity and are then overwritten by their listeners.
        // Both listeners call the same render, so the label always combines the latest heat with
        // the latest overheated flag.
        int[] heat = {blockEntity.heat()};
        boolean[] overheated = {blockEntity.overheated()};
        // When overheated, the text switches to the overheated translation key but still receives
        // the heat value.
        Runnable render = () -> value.setText(TaovWeapons.UI_TEXT.text(overheated[0] ? "gun.value.heat_overheated" : "gun.value.heat", heat[0]));
        subscriptions.add(blockEntity.state().listen(GunBlockEntity.HEAT, next -> {
            heat[0] = next == null ? 0 : next;
            render.run();
        }, true));
        subscriptions.add(blockEntity.state().listen(GunBlockEntity.OVERHEATED, next -> {
            // A null flag counts as not overheated.
            overheated[0] = next != null && next;
            render.run();
        }, true));
        line.addChildren(name, value);
        return line;
    }

    /**
     * Shared window container that stacks its children in a column with GAP between them and
     * WINDOW_PADDING inside. flexShrink 0 keeps the given height even in a smaller parent, and
     * visible overflow lets content past the box still show.
     */
    static @NotNull UIElement window(@NotNull String id, float height) {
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
     * Each row is a fixed-height horizontal strip with children centred vertically and GAP between
     * them; flexShrink 0 stops the column from squeezing it.
     */
    static @NotNull UIElement row(@NotNull String id) {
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
     * Labels use a fixed 8-point font with adaptive sizing off, so their size comes only from the
     * layout each caller sets. Text uses HOVER_ROLL wrapping instead of line breaks, and anything
     * outside the box is hidden.
     */
    static @NotNull Label label(@NotNull Component text, int color, @NotNull Horizontal horizontal) {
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

    /**
     * The field takes the remaining row width through flex 1 but never narrows below 80 units.
     */
    static @NotNull TextField textField(@NotNull String id, @NotNull String initial) {
        TextField field = new TextField();
        field.setId(id);
        field.setText(initial);
        field.textFieldStyle(style -> style
                .textColor(INPUT_TEXT_COLOR)
                .cursorColor(INPUT_CURSOR_COLOR)
                .textShadow(false)
                .fontSize(8.0F));
        field.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
            layout.minWidth(80.0F);
            layout.paddingHorizontal(2.0F);
            layout.paddingVertical(1.0F);
        });
        return field;
    }

    /**
     * Height of a window holding the given rows: the rows, the gaps between them, and padding on
     * both sides. Math.max keeps zero rows from giving a negative gap term, so windowHeight(0) is
     * 10.
     */
    private static float windowHeight(int rows) {
        return rows * ROW_HEIGHT + Math.max(0, rows - 1) * GAP + WINDOW_PADDING * 2.0F;
    }

    /**
     * A ProgressBar turned into a draggable slider: its bar shows the current offset, its built-in
     * label is hidden, and the number is shown in the row's separate label. Mouse input maps x to
     * an offset, snaps it, updates the display and sends the command. State from the block entity
     * goes through acceptState without sending anything.
     */
    private static final class OffsetSlider extends ProgressBar {

        private final OnPhysicsBodyBlockEntity blockEntity;
        private final Player player;
        private final CommandKey<Double> command;
        private final Label valueLabel;
        /**
         * Last snapped value shown, used to drop mouse moves that land on the same step.
         */
        private double value;

        private OffsetSlider(
                @NotNull OnPhysicsBodyBlockEntity blockEntity,
                @NotNull Player player,
                @NotNull CommandKey<Double> command,
                @NotNull Label valueLabel
        ) {
            this.blockEntity = blockEntity;
            this.player = player;
            this.command = command;
            this.valueLabel = valueLabel;
            // The bar range matches the -4 to 4 span that applyMouse maps the mouse onto.
            setRange(-4.0F, 4.0F);
            setProgress(0.0F);
            label(label -> label.setDisplay(false));
            layout(layout -> {
                layout.flex(1.0F);
                layout.height(12.0F);
                layout.minWidth(70.0F);
            });
            // Only the left button (0) reacts. The press sets a value at once, and startDrag makes
            // later moves arrive as the dragSourceUpdate events below. stopPropagation keeps
            // parent elements from also taking the press.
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
            // Drag end is only consumed; the last value was already sent by the final update.
            addEventListener("dragEnd", event -> {
                event.hasHandler = true;
                event.stopPropagation();
            });
        }

        /**
         * Called both for synced state and for local mouse input; it only updates the display and
         * never sends a command.
         */
        private void acceptState(double nextValue) {
            value = snap(nextValue);
            setProgress((float) value);
            valueLabel.setText(TaovWeapons.UI_TEXT.text("common.value", format(value)));
        }

        private void applyMouse(float mouseX) {
            // Width is at least 1, so a slider that has no size yet does not divide by zero.
            float width = Math.max(1.0F, getSizeWidth());
            // Example: with the slider at x 10, width 100 and the mouse at 85, the ratio is 0.75
            // and the raw offset is -4 + 0.75 * 8 = 2.0. Positions past either end clamp to -4 or
            // 4.
            double ratio = Math.max(0.0, Math.min(1.0, (mouseX - getPositionX()) / width));
            double raw = -4.0 + ratio * 8.0;
            double snapped = snap(raw);
            // Moving within one step gives the same snapped value, so no duplicate command is sent
            // for it.
            if (Double.compare(snapped, value) == 0) {
                return;
            }
            // The display updates before the command is sent, so the slider follows the mouse
            // without waiting for state to sync back.
            acceptState(snapped);
            LdLibCommandBridge.invoke(blockEntity, player, command, snapped);
        }

        // Clamps to the slider range and rounds to 1/16 steps.
        private static double snap(double value) {
            double clamped = Math.max(GunBlockEntity.CONTROL_OFFSET_MIN, Math.min(GunBlockEntity.CONTROL_OFFSET_MAX, value));
            // Math.round rounds halves upward, so a value exactly between two steps goes to the
            // higher one, including for negative offsets.
            return Math.round(clamped / GunBlockEntity.CONTROL_OFFSET_STEP) * GunBlockEntity.CONTROL_OFFSET_STEP;
        }

        private static @NotNull String format(double value) {
            // Locale.ROOT keeps a dot as the decimal separator in every client language; with two
            // decimals, 1.5 becomes "1.50".
            return String.format(Locale.ROOT, "%.2f", value);
        }
    }
}
