/*
 * Builds the two-tab LDLib2 screen for a player cannon controller block entity. The info page
 * holds a name field, four action buttons and a live status grid, and the config page holds
 * numeric inputs and a horizontal-mode toggle. Player input goes out as commands through
 * LdLibCommandBridge with the block entity and player. Values come back in two ways: state
 * listeners registered in a subscription bag attached to the root, and status labels that re-read
 * block state on every screen tick. render assembles the tree, then switchTab shows one page,
 * while the small factory methods fix shared sizes and text styles.
 */
package com.brabefen.taov.weapons.content.playercannon;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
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

/**
 * Static-only helper with a private constructor, so it has no per-screen state beyond what each
 * render call captures in its lambdas.
 */
final class PlayerCannonControllerUiRenderer {

    /**
     * Sizes are layout units passed to the flex layout; rows, tabs and pages take these fixed
     * heights instead of sizing to their text.
     */
    private static final float ROOT_WIDTH = 242.0f;
    /**
     * Fixed page height keeps the root the same height on either tab; for example, the info page
     * needs 18 + 18 + 90 (seven 12-high rows plus six 1-unit gaps) + 4 gap = 130, which fits the
     * 146 left after 2 × 5 padding.
     */
    private static final float PAGE_HEIGHT = 156.0f;
    private static final float ROW_HEIGHT = 12.0f;
    private static final float TALL_ROW_HEIGHT = 18.0f;
    private static final float TAB_HEIGHT = 14.0f;
    private static final float ROOT_PADDING = 5.0f;
    private static final float WINDOW_PADDING = 5.0f;
    private static final float GAP = 2.0f;

    private static final int TEXT_COLOR = 0x202020;
    private static final int MUTED_COLOR = 0x555555;
    private static final int VALUE_COLOR = 0x242424;
    private static final int INPUT_TEXT_COLOR = 0xE8F4FF;
    private static final int INPUT_CURSOR_COLOR = 0xFFFFFFFF;

    private PlayerCannonControllerUiRenderer() {
    }

    @NotNull
    static ModularUI render(@NotNull PlayerCannonControllerBlockEntity blockEntity, @NotNull Player player) {
        UIElement root = root("player_cannon_controller_root");
        UiSubscriptionBag subscriptions = UiSubscriptionBag.attachTo(root);

        Button infoTab = tabButton("player_cannon_controller.tab.info");
        Button configTab = tabButton("player_cannon_controller.tab.config");

        UIElement infoPage = window("player_cannon_controller_info_page");
        UIElement configPage = window("player_cannon_controller_config_page");

        infoPage.addChildren(
                nameLine(subscriptions, blockEntity, player),
                actionLine(blockEntity, player),
                statusGrid(subscriptions, blockEntity)
        );

        // Each config line pairs a Double state key with the command that sets it, and its suffix
        // picks both the element ids and the label translation key.
        configPage.addChildren(
                numberLine(blockEntity, player, PlayerCannonControllerBlockEntity.RANGE_LEFT, PlayerCannonControllerBlockEntity.SET_RANGE_LEFT, "range_left"),
                numberLine(blockEntity, player, PlayerCannonControllerBlockEntity.RANGE_RIGHT, PlayerCannonControllerBlockEntity.SET_RANGE_RIGHT, "range_right"),
                numberLine(blockEntity, player, PlayerCannonControllerBlockEntity.PITCH_OFFSET, PlayerCannonControllerBlockEntity.SET_PITCH_OFFSET, "pitch_offset"),
                numberLine(blockEntity, player, PlayerCannonControllerBlockEntity.SMOOTH_ANGLE, PlayerCannonControllerBlockEntity.SET_SMOOTH_ANGLE, "smooth_angle"),
                horizontalModeLine(subscriptions, blockEntity, player)
        );

        UIElement tabs = row("player_cannon_controller_tabs", TAB_HEIGHT);
        tabs.addChildren(infoTab, configTab);
        root.addChildren(tabs, infoPage, configPage);
        // Runs once before the click handlers are set, so the screen opens on the info page with
        // the config page hidden and the info tab marked selected.
        switchTab(false, infoTab, configTab, infoPage, configPage);

        infoTab.setOnClick(event -> switchTab(false, infoTab, configTab, infoPage, configPage));
        configTab.setOnClick(event -> switchTab(true, infoTab, configTab, infoPage, configPage));

        // The merged stylesheet is supplied here so the window class and selected states set by
        // TaovWeaponUiStyles have rules to match.
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))), player);
    }

    /**
     * The config flag picks the page: false shows info and true shows config, and the tab buttons'
     * selected styles mirror it.
     */
    private static void switchTab(
            boolean config,
            @NotNull Button infoTab,
            @NotNull Button configTab,
            @NotNull UIElement infoPage,
            @NotNull UIElement configPage
    ) {
        // Both visibility and display are toggled, so the hidden page neither draws nor takes
        // layout space in the auto-height root.
        infoPage.setVisible(!config);
        infoPage.setDisplay(!config);
        configPage.setVisible(config);
        configPage.setDisplay(config);

        TaovWeaponUiStyles.setSelected(infoTab, !config);
        TaovWeaponUiStyles.setSelected(configTab, config);
    }

    @NotNull
    private static UIElement root(@NotNull String id) {
        // Fixed width with auto height, so the root grows to the tabs plus the one displayed page,
        // with children centred in a column.
        UIElement root = new UIElement()
                .setId(id)
                .layout(layout -> {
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

    @NotNull
    private static UIElement nameLine(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull PlayerCannonControllerBlockEntity blockEntity,
            @NotNull Player player
    ) {
        // Name row: a fixed 46-wide label that never shrinks, with the text field taking the rest
        // of the width through flex 1.
        UIElement line = row("player_cannon_controller_name", TALL_ROW_HEIGHT);
        Label name = label(TaovWeapons.UI_TEXT.text("player_cannon_controller.field.name"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(46);
            layout.height(TALL_ROW_HEIGHT);
            layout.flexShrink(0);
        });

        TextField field = textField("player_cannon_controller_name_input");
        field.setText(blockEntity.deviceName());
        // One-element arrays let the lambdas below change these flags. applying mutes the
        // responder while the listener writes synced text, so a sync is not echoed back as a
        // command.
        boolean[] applying = {false};
        // last holds the last name sent or received, so the same trimmed text is never sent twice
        // in a row.
        String[] last = {blockEntity.deviceName()};
        field.setTextResponder(value -> {
            if (applying[0]) return;
            // Null becomes empty and whitespace is trimmed; a blank entry is dropped, so clearing
            // the field sends nothing and the stored name stays.
            String next = value == null ? "" : value.trim();
            if (next.isBlank() || next.equals(last[0])) return;
            last[0] = next;
            LdLibCommandBridge.invoke(blockEntity, player, OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, next);
        });
        subscriptions.add(blockEntity.state().listen(OnPhysicsBodyBlockEntity.DEVICE_NAME, value -> {
            // Left alone while focused, so a name synced back mid-typing can't overwrite
            // newer input.
            if (field.isFocused()) return;
            // A null or blank synced name falls back to the block entity's own deviceName() rather
            // than emptying the field.
            String next = value == null || value.isBlank() ? blockEntity.deviceName() : value;
            applying[0] = true;
            field.setText(next);
            applying[0] = false;
            last[0] = next;
        }, true));

        field.layout(layout -> {
            layout.flex(1);
            layout.height(TALL_ROW_HEIGHT);
        });

        line.addChildren(name, field);
        return line;
    }

    @NotNull
    private static UIElement actionLine(@NotNull PlayerCannonControllerBlockEntity blockEntity, @NotNull Player player) {
        // Each button sends a command whose payload is only Unit.INSTANCE, so the block entity
        // decides the whole effect; flex 1 gives the four buttons equal widths.
        UIElement line = row("player_cannon_controller_actions", TALL_ROW_HEIGHT);
        Button take = actionButton("player_cannon_controller.action.take_control");
        take.setOnClick(event -> LdLibCommandBridge.invoke(blockEntity, player, PlayerCannonControllerBlockEntity.TAKE_CONTROL, Unit.INSTANCE));

        Button run = actionButton("player_cannon_controller.action.run");
        run.setOnClick(event -> LdLibCommandBridge.invoke(blockEntity, player, PlayerCannonControllerBlockEntity.TOGGLE_RUNNING, Unit.INSTANCE));

        Button fire = actionButton("player_cannon_controller.action.fire");
        fire.setOnClick(event -> LdLibCommandBridge.invoke(blockEntity, player, PlayerCannonControllerBlockEntity.FIRE_ONCE, Unit.INSTANCE));

        Button clear = actionButton("player_cannon_controller.action.clear");
        clear.setOnClick(event -> LdLibCommandBridge.invoke(blockEntity, player, PlayerCannonControllerBlockEntity.CLEAR_LINKS, Unit.INSTANCE));

        line.addChildren(take, run, fire, clear);
        return line;
    }

    @NotNull
    private static UIElement statusGrid(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull PlayerCannonControllerBlockEntity blockEntity
    ) {
        // Seven rows of two label/value pairs. Each formatter maps a null state to a default:
        // blank strings become a fallback word, null RUNNING shows OFF, null CONNECTIONS shows 0,
        // and doubles print with two decimals.
        UIElement grid = column("player_cannon_controller_status_grid");

        grid.addChildren(
                statusRow(
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.CONTROLLING_PLAYER, "player", value -> blank(value, "None")),
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.CONTROL_STATE, "state", value -> blank(value, "IDLE"))
                ),
                statusRow(
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.RUNNING, "running", v -> v != null && v ? "ON" : "OFF"),
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.CONNECTIONS, "connections", v -> Integer.toString(v == null ? 0 : v))
                ),
                statusRow(
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.LINK_STATUS, "link_status", value -> blank(value, "unlinked")),
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.ROTATION_SPEED, "rotation_speed", value -> format(value == null ? 0.0 : value))
                ),
                statusRow(
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.CURRENT_YAW, "current_yaw", value -> format(value == null ? 0.0 : value)),
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.CURRENT_PITCH, "current_pitch", value -> format(value == null ? 0.0 : value))
                ),
                statusRow(
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.TARGET_YAW, "target_yaw", value -> format(value == null ? 0.0 : value)),
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.TARGET_PITCH, "target_pitch", value -> format(value == null ? 0.0 : value))
                ),
                statusRow(
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.YAW_ERROR, "yaw_error", value -> format(value == null ? 0.0 : value)),
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.PITCH_ERROR, "pitch_error", value -> format(value == null ? 0.0 : value))
                ),
                statusRow(
                        statusPair(subscriptions, blockEntity, PlayerCannonControllerBlockEntity.STRESS, "stress", value -> format(value == null ? 0.0 : value)),
                        spacer()
                )
        );

        return grid;
    }

    @NotNull
    private static UIElement numberLine(
            @NotNull PlayerCannonControllerBlockEntity blockEntity,
            @NotNull Player player,
            @NotNull StateKey<Double> key,
            @NotNull CommandKey<Double> command,
            @NotNull String nameKey
    ) {
        // Config row with a wider 88-unit label, since these field names are longer than the name
        // row's.
        UIElement line = row("player_cannon_controller_config_" + nameKey, TALL_ROW_HEIGHT);
        Label name = label(TaovWeapons.UI_TEXT.text("player_cannon_controller.field." + nameKey), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(88);
            layout.height(TALL_ROW_HEIGHT);
            layout.flexShrink(0);
        });

        TextField field = textField("player_cannon_controller_input_" + nameKey);
        // Text is set once from state here; no listener is registered, so after this only typing
        // changes it.
        field.setText(format(blockEntity.getState(key)));
        // Every change that parses is sent straight away, so typing 12 sends 1 and then 12. Text
        // that fails to parse, such as a lone minus sign or an empty field, is dropped without a
        // command.
        field.setTextResponder(value -> {
            try {
                double parsed = Double.parseDouble(value == null ? "" : value.trim());
                LdLibCommandBridge.invoke(blockEntity, player, command, parsed);
            } catch (NumberFormatException ignored) {
            }
        });
        field.layout(layout -> {
            layout.flex(1);
            layout.height(TALL_ROW_HEIGHT);
        });

        line.addChildren(name, field);
        return line;
    }

    @NotNull
    private static UIElement horizontalModeLine(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull PlayerCannonControllerBlockEntity blockEntity,
            @NotNull Player player
    ) {
        // Single full-width toggle: its text and selected style show the synced mode, and a click
        // asks for the opposite of the current horizontalMode().
        UIElement line = row("player_cannon_controller_horizontal_mode", TALL_ROW_HEIGHT);
        Button button = actionButton("player_cannon_controller.field.horizontal_mode");
        // The new value is read from the block entity at click time, not from the button, so the
        // toggle acts on the latest known state.
        button.setOnClick(event -> LdLibCommandBridge.invoke(blockEntity, player, PlayerCannonControllerBlockEntity.SET_HORIZONTAL_MODE, !blockEntity.horizontalMode()));
        subscriptions.add(blockEntity.state().listen(PlayerCannonControllerBlockEntity.HORIZONTAL_MODE, value -> {
            // A null state counts as off, which shows the direct option label.
            boolean selected = value != null && value;
            button.setText(TaovWeapons.UI_TEXT.text(selected
                    ? "player_cannon_controller.option.horizontal"
                    : "player_cannon_controller.option.direct"));
            TaovWeaponUiStyles.setSelected(button, selected);
        }, true));
        line.addChildren(button);
        return line;
    }

    @NotNull
    private static UIElement statusRow(@NotNull UIElement left, @NotNull UIElement right) {
        // Two elements side by side at ROW_HEIGHT; the status grid passes either two pairs or a
        // pair and a spacer.
        UIElement line = row("player_cannon_controller_status_row", ROW_HEIGHT);
        line.addChildren(left, right);
        return line;
    }

    @NotNull
    private static <T> UIElement statusPair(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull PlayerCannonControllerBlockEntity blockEntity,
            @NotNull StateKey<T> key,
            @NotNull String nameKey,
            @NotNull Function<T, String> formatter
    ) {
        // minWidth 0 lets the pair shrink below its content in a flex row, so two pairs split a
        // row evenly whatever text length they hold.
        UIElement pair = new UIElement()
                .setId("player_cannon_controller_status_" + nameKey)
                .layout(layout -> {
                    layout.flex(1);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP);
                    layout.minWidth(0);
                });
        Label name = label(TaovWeapons.UI_TEXT.text("player_cannon_controller.field." + nameKey), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(62);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0);
        });
        // The supplier reads the state and applies the formatter on every call, so the value
        // updates by polling and registers nothing in the subscription bag.
        Label value = dynamicValueLabel(() -> Component.literal(formatter.apply(blockEntity.getState(key))));
        value.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
            // The value takes the width left after the 62-wide name label but keeps at least 24
            // units.
            layout.minWidth(24);
        });
        pair.addChildren(name, value);
        return pair;
    }

    @NotNull
    private static UIElement spacer() {
        // Empty flex 1 filler matching ROW_HEIGHT, used to hold a half-width slot in the last
        // status row.
        return new UIElement().layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
    }

    @NotNull
    private static UIElement window(@NotNull String id) {
        // The class name gives pages the stylesheet's window look; the page is full width,
        // PAGE_HEIGHT tall, and stretches its child rows.
        return new UIElement()
                .setId(id)
                .addClass("__taov_weapon_ui_window__")
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(PAGE_HEIGHT);
                    layout.paddingAll(WINDOW_PADDING);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                    layout.flexShrink(0);
                });
    }

    @NotNull
    private static UIElement column(@NotNull String id) {
        // Column of auto height with a tighter 1-unit gap, used for the status grid's stacked
        // rows.
        return new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(1.0f);
                    layout.flexShrink(0);
                });
    }

    @NotNull
    private static UIElement row(@NotNull String id, float height) {
        // flexShrink 0 keeps each row at its set height even if a page's rows were to exceed
        // PAGE_HEIGHT.
        return new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(height);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.justifyContent(AlignContent.START);
                    layout.gapAll(4.0f);
                    layout.flexShrink(0);
                });
    }

    @NotNull
    private static Button tabButton(@NotNull String key) {
        // flex 1 makes the tabs split the tab row evenly.
        Button button = new Button();
        button.setText(TaovWeapons.UI_TEXT.text(key));
        button.textStyle(style -> style.textColor(TEXT_COLOR).textShadow(false).fontSize(8));
        button.layout(layout -> {
            layout.flex(1);
            layout.height(TAB_HEIGHT);
            layout.paddingAll(0);
        });
        return button;
    }

    @NotNull
    private static Button actionButton(@NotNull String key) {
        // Uses the input text colour rather than TEXT_COLOR, matching the text fields'
        // light-on-dark style.
        Button button = new Button();
        button.setText(TaovWeapons.UI_TEXT.text(key));
        button.textStyle(style -> style.textColor(INPUT_TEXT_COLOR).textShadow(false).fontSize(8));
        button.layout(layout -> {
            layout.flex(1);
            layout.height(TALL_ROW_HEIGHT);
            layout.paddingAll(0);
        });
        return button;
    }

    @NotNull
    private static Label label(@NotNull Component text, int color, @NotNull Horizontal horizontal) {
        // Static-text label; its text is set once here, and it shares applyLabelStyle with the
        // polling labels.
        Label label = new Label();
        label.setText(text);
        applyLabelStyle(label, color, horizontal);
        return label;
    }

    @NotNull
    private static Label dynamicValueLabel(@NotNull Supplier<Component> supplier) {
        // The anonymous subclass calls the supplier after the base tick on each screen tick, which
        // is what keeps status values live.
        Label label = new Label() {
            @Override
            public void screenTick() {
                super.screenTick();
                setText(supplier.get());
            }
        };
        // Set once before any tick, so the first frame already shows a value.
        label.setText(supplier.get());
        applyLabelStyle(label, VALUE_COLOR, Horizontal.RIGHT);
        return label;
    }

    private static void applyLabelStyle(@NotNull Label label, int color, @NotNull Horizontal horizontal) {
        // Adaptive sizing is off, so the label keeps its layout size. HOVER_ROLL is the wrap mode
        // for long text, and overflowVisible(false) clips what does not fit.
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1.0f)
                .textColor(color)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
    }

    @NotNull
    private static TextField textField(@NotNull String id) {
        // Shared input look. Callers set the id and their own width, and also reapply the height.
        TextField field = new TextField();
        field.setId(id);
        field.textFieldStyle(style -> style
                .textColor(INPUT_TEXT_COLOR)
                .cursorColor(INPUT_CURSOR_COLOR)
                .textShadow(false)
                .fontSize(8));
        field.layout(layout -> {
            layout.height(TALL_ROW_HEIGHT);
            layout.paddingHorizontal(2);
            layout.paddingVertical(1);
        });
        return field;
    }

    private static String format(Double value) {
        // The conditional mixes double and Double, so it evaluates to a primitive double and calls
        // the overload below rather than recursing; null prints 0.00.
        return format(value == null ? 0.0 : value);
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator on every system locale; for example,
        // 3.14159 becomes "3.14".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String blank(String value, String fallback) {
        // Treats null and whitespace-only text alike; for example, blank("  ", "None") returns
        // "None".
        return value == null || value.isBlank() ? fallback : value;
    }
}
