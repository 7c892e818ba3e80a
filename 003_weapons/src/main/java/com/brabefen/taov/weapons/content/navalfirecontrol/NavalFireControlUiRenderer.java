/*
 * Builds the fire control settings window: a fixed-size column holding a name field, a
 * linked-player readout, five numeric fields (range, tap step, hold step, min range and max range)
 * and a telemetry entry panel. Edits are sent to the block entity as commands through
 * LdLibCommandBridge. The name and linked-player rows also listen to the block entity's state
 * through a subscription bag attached to the root, so they follow synced changes. The numeric
 * fields read their value once, when built, and do not listen for updates.
 */
package com.brabefen.taov.weapons.content.navalfirecontrol;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.telemetry.TelemetryEntryConfigPanel;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

final class NavalFireControlUiRenderer {

    /**
     * Window and row sizes in layout units. Every row, label and field uses ROW_HEIGHT so their
     * content lines up vertically.
     */
    private static final float ROOT_WIDTH = 230;
    private static final float ROOT_HEIGHT = 214;
    private static final float ROW_HEIGHT = 18;
    private static final float PADDING = 5;
    private static final float GAP = 3;
    /**
     * Label, value readout and input colours are RGB; only the cursor colour includes an alpha
     * byte.
     */
    private static final int TEXT_COLOR = 0x555555;
    private static final int VALUE_COLOR = 0x242424;
    private static final int INPUT_TEXT_COLOR = 0xe8f4ff;
    private static final int INPUT_CURSOR_COLOR = 0xffffffff;

    private NavalFireControlUiRenderer() {}

    @NotNull
    static ModularUI render(
        @NotNull NavalFireControlBlockEntity blockEntity,
        @NotNull
        Player player
    ) {
        UIElement root = new UIElement()
            .setId("naval_fire_control_root")
            .addClass("__taov_weapon_ui_window__")
            .layout(layout -> {
                layout.width(ROOT_WIDTH);
                layout.height(ROOT_HEIGHT);
                layout.paddingAll(PADDING);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(GAP);
            });
        TaovWeaponUiStyles.attach(root);
        var subscriptions = UiSubscriptionBag.attachTo(root);
        // Children are added in this order, which fixes the top-to-bottom order of the window.
        root.addChildren(
            nameLine(subscriptions, blockEntity, player),
            linkedPlayerLine(subscriptions, blockEntity),
            numberLine(blockEntity, player, NavalFireControlBlockEntity.RANGE, NavalFireControlBlockEntity.SET_RANGE, "range"),
            numberLine(blockEntity, player, NavalFireControlBlockEntity.TAP_STEP, NavalFireControlBlockEntity.SET_TAP_STEP, "tap_step"),
            numberLine(blockEntity, player, NavalFireControlBlockEntity.HOLD_STEP, NavalFireControlBlockEntity.SET_HOLD_STEP, "hold_step"),
            numberLine(blockEntity, player, NavalFireControlBlockEntity.MIN_RANGE, NavalFireControlBlockEntity.SET_MIN_RANGE, "min_range"),
            numberLine(blockEntity, player, NavalFireControlBlockEntity.MAX_RANGE, NavalFireControlBlockEntity.SET_MAX_RANGE, "max_range"),
            new TelemetryEntryConfigPanel(
                blockEntity,
                player,
                blockEntity::displayEntries,
                NavalFireControlBlockEntity.ADD_DISPLAY_ENTRY,
                NavalFireControlBlockEntity.REMOVE_DISPLAY_ENTRY,
                "naval_fire_control",
                "naval_fire_control.telemetry"
            )
        );
        // Wraps the root with the ORE_MERGED stylesheet in a ModularUI opened for this player.
        return ModularUI.of(
            UI.of(
                root,
                List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))
            ),
            player
        );
    }

    @NotNull
    private static UIElement nameLine(
        @NotNull UiSubscriptionBag subscriptions,
        @NotNull NavalFireControlBlockEntity blockEntity,
        @NotNull
        Player player
    ) {
        UIElement line = row("name");
        line.addChildren(label(TaovWeapons.UI_TEXT.text("naval_fire_control.field.name")));
        TextField field = textField("name_input");
        field.setText(blockEntity.deviceName());
        // Single-element arrays act as mutable holders the lambdas can capture. applying marks a
        // programmatic setText so the responder ignores that echo, and last holds the most recent
        // name sent or shown so repeats are not resent.
        boolean[] applying = {false};
        String[] last = {blockEntity.deviceName()};
        field.setTextResponder(value -> {
            if (applying[0]) {
                return;
            }
            // Input is trimmed and blank names are never sent. For example, typing "  Bow  " sends
            // "Bow" once; typing it again sends nothing.
            String next = value == null ? "" : value.trim();
            if (!next.isBlank() && !next.equals(last[0])) {
                last[0] = next;
                LdLibCommandBridge.invoke(blockEntity, player, OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, next);
            }
        });
        subscriptions.add(blockEntity.state().listen(OnPhysicsBodyBlockEntity.DEVICE_NAME, value -> {
            // Left alone while focused, so a name synced back mid-typing can't overwrite
            // newer input.
            if (field.isFocused()) {
                return;
            }
            // A blank synced name falls back to the block entity's current device name, so the
            // field never goes empty from a sync.
            String next = value == null || value.isBlank() ? blockEntity.deviceName() : value;
            applying[0] = true;
            field.setText(next);
            applying[0] = false;
            // Updating last here stops the synced name from being sent straight back as a command.
            last[0] = next;
        }, true));
        field.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        line.addChildren(field);
        return line;
    }

    @NotNull
    private static UIElement linkedPlayerLine(
        @NotNull UiSubscriptionBag subscriptions,
        @NotNull
        NavalFireControlBlockEntity blockEntity
    ) {
        UIElement line = row("linked_player");
        line.addChildren(label(TaovWeapons.UI_TEXT.text("naval_fire_control.field.linked_player")));
        // Shows "-" when no player is linked, both at build time and on later syncs.
        Label value = valueLabel(Component.literal(blank(blockEntity.linkedPlayerName())));
        subscriptions.add(blockEntity.state().listen(NavalFireControlBlockEntity.LINKED_PLAYER_NAME, next ->
            value.setText(Component.literal(blank(next))), true));
        value.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        line.addChildren(value);
        return line;
    }

    /**
     * Builds one numeric row. Each keystroke is parsed, and any text that parses as a double is
     * sent at once; typing "12.5" sends 1, 12, 12 (from "12.") and 12.5 in turn. Text that does
     * not parse, such as "" or "-", is silently ignored, and no range check happens here.
     */
    @NotNull
    private static UIElement numberLine(
        @NotNull NavalFireControlBlockEntity blockEntity,
        @NotNull
        Player player,
        @NotNull
        StateKey<Double> key,
        @NotNull
        CommandKey<Double> command,
        @NotNull
        String nameKey
    ) {
        UIElement line = row(nameKey);
        line.addChildren(label(TaovWeapons.UI_TEXT.text("naval_fire_control.field." + nameKey)));
        TextField field = textField(nameKey + "_input");
        field.setText(format(blockEntity.getState(key)));
        field.setTextResponder(value -> {
            try {
                double parsed = Double.parseDouble(value == null ? "" : value.trim());
                LdLibCommandBridge.invoke(blockEntity, player, command, parsed);
            } catch (NumberFormatException ignored) {
            }
        });
        field.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        line.addChildren(field);
        return line;
    }

    /**
     * Full-width horizontal row. flexShrink 0 stops the column from squeezing rows below
     * ROW_HEIGHT.
     */
    @NotNull
    private static UIElement row(
        @NotNull
        String name
    ) {
        return new UIElement()
            .setId("naval_fire_control_" + name)
            .layout(layout -> {
                layout.widthPercent(100);
                layout.height(ROW_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(4);
                layout.flexShrink(0);
            });
    }

    /**
     * The fixed width of 78 makes the fields in every row start at the same x position.
     */
    @NotNull
    private static Label label(@NotNull Component text) {
        Label label = new Label();
        label.setText(text);
        label.layout(layout -> {
            layout.width(78);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0);
        });
        applyLabelStyle(label, TEXT_COLOR, Horizontal.LEFT);
        return label;
    }

    @NotNull
    private static Label valueLabel(@NotNull Component text) {
        Label label = new Label();
        label.setText(text);
        applyLabelStyle(label, VALUE_COLOR, Horizontal.RIGHT);
        return label;
    }

    /**
     * Text is not wrapped; it uses the HOVER_ROLL wrap mode at roll speed 1, and overflow outside
     * the label is hidden.
     */
    private static void applyLabelStyle(@NotNull Label label, int color, @NotNull Horizontal horizontal) {
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1)
            .textColor(color)
            .textShadow(false)
            .fontSize(8)
            .textAlignHorizontal(horizontal)
            .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
    }

    @NotNull
    private static TextField textField(@NotNull String id) {
        TextField field = new TextField();
        field.setId("naval_fire_control_" + id);
        field.textFieldStyle(style -> style
            .textColor(INPUT_TEXT_COLOR)
            .cursorColor(INPUT_CURSOR_COLOR)
            .textShadow(false)
            .fontSize(8));
        field.layout(layout -> {
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(2);
            layout.paddingVertical(1);
        });
        return field;
    }

    /**
     * Locale.ROOT keeps "." as the decimal separator, so the text parses back with
     * Double.parseDouble. For example, 1500 becomes "1500.00" and null becomes "0.00".
     */
    private static String format(
        Double value
    ) {
        return String.format(Locale.ROOT, "%.2f", value == null ? 0.0 : value);
    }

    private static String blank(
        String value
    ) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
