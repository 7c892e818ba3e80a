/*
 * Builds the screen for an automatic secondary cannon controller: a fixed-width root column
 * holding a row of six tab buttons and six matching pages, of which only one is displayed at a
 * time. Each page splits into two flexible columns of fixed-height rows made by small factory
 * helpers. Read-only value labels and cycle buttons re-read controller state on every screen tick,
 * while text fields and buttons send edits back as commands through LdLibCommandBridge.
 * Mode-specific sections are shown or hidden by state listeners registered in one subscription bag
 * attached to the root, which render creates before building the pages that need it.
 */
package com.brabefen.taov.weapons.content.autocannon;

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
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static builders, and the private constructor keeps it uninstantiable; every element
 * is created fresh on each render call, so no UI state is shared between screens.
 */
final class AutomaticSecondaryCannonControllerUiRenderer {
    /**
     * Only the root column uses this absolute width; pages, rows and fields size themselves by
     * percentages or flex shares of it.
     */
    private static final float ROOT_WIDTH = 360.0F;
    /**
     * Each tab page is a row of this fixed height, and its two content columns fill 100% of it.
     */
    private static final float PAGE_HEIGHT = 210.0F;
    /**
     * Shared by every content row, button and text field, so a row's children line up with the row
     * itself.
     */
    private static final float ROW_HEIGHT = 11.0F;
    private static final float TAB_HEIGHT = 14.0F;
    /**
     * Fixed width for every name label, so the value labels and fields on all rows of a column
     * start at the same horizontal position.
     */
    private static final float LABEL_WIDTH = 108.0F;

    private AutomaticSecondaryCannonControllerUiRenderer() {
    }

    /**
     * Assembles the root, tabs and pages, wires each tab to its page, selects the first page and
     * wraps the tree with the merged stylesheet for the given player.
     */
    @NotNull
    static ModularUI render(
        @NotNull AutomaticSecondaryCannonControllerBlockEntity controller,
        @NotNull Player player
    ) {
        // Passing true gives the root its fixed width and padding and attaches the weapon UI
        // styles, which nested columns do not get.
        var root = column("automatic_secondary_cannon_controller_root", true);
        // Created before the pages because the track and fire pages register their visibility
        // listeners into this bag while they are built.
        var subscriptions = UiSubscriptionBag.attachTo(root);
        var tabs = row("automatic_secondary_cannon_controller_tabs", TAB_HEIGHT);

        // Pages are listed in the same order as the tab names; the shared index is the only link
        // between a tab and its page.
        var pages = new UIElement[] {
            statusPage(controller, player),
            targetPage(controller, player),
            trackPage(controller, player, subscriptions),
            aimPage(controller, player),
            firePage(controller, player, subscriptions),
            linkPage(controller, player)
        };
        // The loop below runs over names but indexes pages, and selectPage runs over pages but
        // indexes buttons, so the two arrays must keep the same length.
        var names = new String[] { "Status", "Target", "Track", "Aim", "Fire", "Link" };
        var buttons = new Button[names.length];

        // Added before any page so the tab row sits at the top of the root column.
        root.addChild(tabs);
        for (int index = 0; index < names.length; index++) {
            // Copies the loop index into a final local so each click handler keeps its own page
            // number.
            final int selected = index;
            buttons[index] = tabButton(names[index]);
            // The handler captures the whole buttons array, which is still being filled here; by
            // the time any click arrives all six entries are set.
            buttons[index].setOnClick(event -> selectPage(selected, buttons, pages));
            tabs.addChild(buttons[index]);
            // Every page is attached, and visibility alone decides which one shows.
            root.addChild(pages[index]);
        }
        // Makes Status the displayed page and marks its tab selected before the screen opens.
        selectPage(0, buttons, pages);

        return ModularUI.of(
            UI.of(
                root,
                List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))
            ),
            player
        );
    }

    /**
     * Left column holds the three mode cycle buttons and targeting diagnostics; right column holds
     * prediction metrics and mount counts. Values are refreshed every tick: doubles go through
     * format or integer, flags through yesNo. For example, two linked mounts with an assembled
     * count of 2.0 show as "2 / 2".
     */
    private static UIElement statusPage(AutomaticSecondaryCannonControllerBlockEntity c, Player p) {
        var page = page("status");
        var left = compactColumn("status_left");
        var right = compactColumn("status_right");
        left.addChildren(
            cycle(c, p, "Mode", AutomaticSecondaryCannonControllerBlockEntity.MODE, AutomaticSecondaryCannonControllerBlockEntity.CYCLE_MODE),
            cycle(c, p, "Predict", AutomaticSecondaryCannonControllerBlockEntity.PREDICTION_MODE, AutomaticSecondaryCannonControllerBlockEntity.CYCLE_PREDICTION_MODE),
            cycle(c, p, "Fire", AutomaticSecondaryCannonControllerBlockEntity.FIRE_MODE, AutomaticSecondaryCannonControllerBlockEntity.CYCLE_FIRE_MODE),
            status("State", () -> c.getState(AutomaticSecondaryCannonControllerBlockEntity.DIAGNOSTIC)),
            status("Source", () -> c.getState(AutomaticSecondaryCannonControllerBlockEntity.TARGET_SOURCE)),
            status("Target", () -> c.getState(AutomaticSecondaryCannonControllerBlockEntity.TARGET_KEY)),
            status("Valid", () -> yesNo(c.getState(AutomaticSecondaryCannonControllerBlockEntity.TARGET_VALID))),
            status("Model", () -> c.getState(AutomaticSecondaryCannonControllerBlockEntity.ACTIVE_PREDICTION))
        );
        right.addChildren(
            status("Confidence", () -> format(c.getState(AutomaticSecondaryCannonControllerBlockEntity.PREDICTION_CONFIDENCE))),
            status("Residual", () -> format(c.getState(AutomaticSecondaryCannonControllerBlockEntity.PREDICTION_RESIDUAL))),
            status("Anchor ticks", () -> integer(c.getState(AutomaticSecondaryCannonControllerBlockEntity.ANCHOR_STABLE_TICKS))),
            status("Solution", () -> yesNo(c.getState(AutomaticSecondaryCannonControllerBlockEntity.SOLUTION_VALID))),
            status("In arc", () -> yesNo(c.getState(AutomaticSecondaryCannonControllerBlockEntity.AIM_IN_ARC))),
            status("Window", () -> yesNo(c.getState(AutomaticSecondaryCannonControllerBlockEntity.FIRE_WINDOW))),
            status("Linked / assembled", () -> c.getState(AutomaticSecondaryCannonControllerBlockEntity.LINKED_MOUNTS).size()
                + " / " + integer(c.getState(AutomaticSecondaryCannonControllerBlockEntity.ASSEMBLED_COUNT))),
            status("Ready / fired", () -> integer(c.getState(AutomaticSecondaryCannonControllerBlockEntity.READY_COUNT))
                + " / " + integer(c.getState(AutomaticSecondaryCannonControllerBlockEntity.FIRED_COUNT)))
        );
        page.addChildren(left, right);
        return page;
    }

    /**
     * Left column edits the targeting profile text and four numeric targeting settings; right
     * column is fixed descriptive text built with staticLine, so it never changes.
     */
    private static UIElement targetPage(AutomaticSecondaryCannonControllerBlockEntity c, Player p) {
        var page = page("target");
        var left = compactColumn("target_left");
        var right = compactColumn("target_right");
        // The profile is the only string setting here and uses its own command; the numeric fields
        // all derive their command from the state key.
        left.addChildren(
            textField(c, p, "Profile", AutomaticSecondaryCannonControllerBlockEntity.TARGETING_PROFILE, AutomaticSecondaryCannonControllerBlockEntity.SET_TARGETING_PROFILE),
            numberField(c, p, "Discovery ticks", AutomaticSecondaryCannonControllerBlockEntity.DISCOVERY_INTERVAL_TICKS),
            numberField(c, p, "Soft grace ticks", AutomaticSecondaryCannonControllerBlockEntity.SOFT_INVALID_GRACE_TICKS),
            numberField(c, p, "Switch ratio", AutomaticSecondaryCannonControllerBlockEntity.SWITCH_DISTANCE_RATIO),
            numberField(c, p, "Switch confirm ticks", AutomaticSecondaryCannonControllerBlockEntity.SWITCH_CONFIRM_TICKS)
        );
        right.addChildren(
            staticLine("Acquisition", "Lua first, then Provider"),
            staticLine("Rediscovery", "Periodic with hysteresis"),
            staticLine("Higher priority", "Immediate switch"),
            staticLine("External", "Lua only"),
            staticLine("Lua sampling", "Once per game tick"),
            staticLine("TTL / clear", "Reset full history")
        );
        page.addChildren(left, right);
        return page;
    }

    /**
     * Sample and history fields are always shown; the dogfight tuning group (left) and anchor
     * group (right) appear only while the prediction mode equals "dogfight".
     */
    private static UIElement trackPage(
        AutomaticSecondaryCannonControllerBlockEntity c,
        Player p,
        UiSubscriptionBag subscriptions
    ) {
        var page = page("track");
        var left = compactColumn("track_left");
        var right = compactColumn("track_right");
        left.addChildren(
            numberField(c, p, "Min samples", AutomaticSecondaryCannonControllerBlockEntity.MINIMUM_SAMPLES),
            numberField(c, p, "Max samples", AutomaticSecondaryCannonControllerBlockEntity.MAXIMUM_SAMPLES),
            numberField(c, p, "History seconds", AutomaticSecondaryCannonControllerBlockEntity.HISTORY_HORIZON_SECONDS)
        );
        var dogfight = compactColumn("track_dogfit");
        dogfight.addChildren(
            numberField(c, p, "Min turn deg", AutomaticSecondaryCannonControllerBlockEntity.MINIMUM_TURN_DEGREES),
            numberField(c, p, "Min angular deg/s", AutomaticSecondaryCannonControllerBlockEntity.MINIMUM_ANGULAR_SPEED),
            numberField(c, p, "Max residual", AutomaticSecondaryCannonControllerBlockEntity.MAXIMUM_RESIDUAL_RATIO),
            numberField(c, p, "Enter confidence", AutomaticSecondaryCannonControllerBlockEntity.HELIX_ENTER_CONFIDENCE),
            numberField(c, p, "Exit confidence", AutomaticSecondaryCannonControllerBlockEntity.HELIX_EXIT_CONFIDENCE)
        );
        // Nested inside the left column so hiding it removes the whole group together.
        left.addChild(dogfight);

        var anchor = compactColumn("track_anchor");
        anchor.addChildren(
            cycleBoolean(c, p, "Show anchor", AutomaticSecondaryCannonControllerBlockEntity.SHOW_ANCHOR_DEBUG, AutomaticSecondaryCannonControllerBlockEntity.TOGGLE_ANCHOR_DEBUG),
            numberField(c, p, "Min anchor sec", AutomaticSecondaryCannonControllerBlockEntity.MINIMUM_ANCHOR_SECONDS),
            numberField(c, p, "Max anchor sec", AutomaticSecondaryCannonControllerBlockEntity.MAXIMUM_ANCHOR_SECONDS),
            numberField(c, p, "Anchor seed scale", AutomaticSecondaryCannonControllerBlockEntity.ANCHOR_SEED_TIME_SCALE),
            numberField(c, p, "Projection deg", AutomaticSecondaryCannonControllerBlockEntity.ANCHOR_PROJECTION_TOLERANCE),
            numberField(c, p, "Stable deg", AutomaticSecondaryCannonControllerBlockEntity.ANCHOR_STABLE_TOLERANCE),
            numberField(c, p, "Stable ticks", AutomaticSecondaryCannonControllerBlockEntity.MINIMUM_STABLE_TICKS)
        );
        right.addChild(anchor);
        // A single listener on the prediction mode drives both groups, so they are always shown or
        // hidden together.
        bindVisible(subscriptions, c, AutomaticSecondaryCannonControllerBlockEntity.PREDICTION_MODE,
            value -> "dogfight".equals(value), dogfight, anchor);
        page.addChildren(left, right);
        return page;
    }

    /**
     * Left column sets the logical muzzle offset and ballistic parameters; right column sets
     * traverse limits and speeds and shows the live raw and smoothed drive angles.
     */
    private static UIElement aimPage(AutomaticSecondaryCannonControllerBlockEntity c, Player p) {
        var page = page("aim");
        var left = compactColumn("aim_left");
        var right = compactColumn("aim_right");
        left.addChildren(
            numberField(c, p, "Offset X", AutomaticSecondaryCannonControllerBlockEntity.LOGICAL_MUZZLE_OFFSET_X),
            numberField(c, p, "Offset Y", AutomaticSecondaryCannonControllerBlockEntity.LOGICAL_MUZZLE_OFFSET_Y),
            numberField(c, p, "Offset Z", AutomaticSecondaryCannonControllerBlockEntity.LOGICAL_MUZZLE_OFFSET_Z),
            action("Calculate Offset", () -> LdLibCommandBridge.invoke(c, p,
                AutomaticSecondaryCannonControllerBlockEntity.RECOMPUTE_LOGICAL_MUZZLE_OFFSET,
                Unit.INSTANCE)),
            numberField(c, p, "Muzzle speed b/t", AutomaticSecondaryCannonControllerBlockEntity.MUZZLE_SPEED),
            numberField(c, p, "Gravity b/t2", AutomaticSecondaryCannonControllerBlockEntity.GRAVITY_PER_TICK_SQUARED),
            numberField(c, p, "Linear drag/t", AutomaticSecondaryCannonControllerBlockEntity.DRAG_PER_TICK),
            numberField(c, p, "Max intercept ticks", AutomaticSecondaryCannonControllerBlockEntity.MAX_FLIGHT_TICKS)
        );
        right.addChildren(
            numberField(c, p, "Yaw left deg", AutomaticSecondaryCannonControllerBlockEntity.YAW_LEFT_LIMIT),
            numberField(c, p, "Yaw right deg", AutomaticSecondaryCannonControllerBlockEntity.YAW_RIGHT_LIMIT),
            numberField(c, p, "Pitch up deg", AutomaticSecondaryCannonControllerBlockEntity.PITCH_UP_LIMIT),
            numberField(c, p, "Pitch down deg", AutomaticSecondaryCannonControllerBlockEntity.PITCH_DOWN_LIMIT),
            numberField(c, p, "Max yaw deg/s", AutomaticSecondaryCannonControllerBlockEntity.MAX_YAW_SPEED),
            numberField(c, p, "Max pitch deg/s", AutomaticSecondaryCannonControllerBlockEntity.MAX_PITCH_SPEED),
            numberField(c, p, "Drive smooth deg", AutomaticSecondaryCannonControllerBlockEntity.DRIVE_SMOOTH_ANGLE),
            status("Raw yaw / pitch", () -> format(c.getState(
                AutomaticSecondaryCannonControllerBlockEntity.RAW_YAW
            )) + " / " + format(c.getState(
                AutomaticSecondaryCannonControllerBlockEntity.RAW_PITCH
            ))),
            status("Drive yaw / pitch", () -> format(c.getState(
                AutomaticSecondaryCannonControllerBlockEntity.DRIVE_YAW
            )) + " / " + format(c.getState(
                AutomaticSecondaryCannonControllerBlockEntity.DRIVE_PITCH
            )))
        );
        page.addChildren(left, right);
        return page;
    }

    /**
     * Fire-window settings whose sections depend on two modes: holdAngle needs fire mode
     * "continuous", dogOpen needs prediction mode "dogfight", and dogHold needs both. For example,
     * dogfight with a non-continuous fire mode shows dogOpen only, while dogfight with continuous
     * shows all three.
     */
    private static UIElement firePage(
        AutomaticSecondaryCannonControllerBlockEntity c,
        Player p,
        UiSubscriptionBag subscriptions
    ) {
        var page = page("fire");
        var left = compactColumn("fire_left");
        var right = compactColumn("fire_right");
        left.addChildren(
            numberField(c, p, "Open angle deg", AutomaticSecondaryCannonControllerBlockEntity.OPEN_ANGLE_DEGREES),
            numberField(c, p, "Confirm ticks", AutomaticSecondaryCannonControllerBlockEntity.AIM_CONFIRM_TICKS)
        );
        var holdAngle = compactColumn("fire_hold_angle");
        holdAngle.addChild(numberField(
            c,
            p,
            "Hold angle deg",
            AutomaticSecondaryCannonControllerBlockEntity.HOLD_ANGLE_DEGREES
        ));
        left.addChild(holdAngle);
        var dogOpen = compactColumn("fire_dog_open");
        dogOpen.addChildren(
            numberField(c, p, "Open miss", AutomaticSecondaryCannonControllerBlockEntity.OPEN_MISS_DISTANCE),
            numberField(c, p, "Open slack ±s", AutomaticSecondaryCannonControllerBlockEntity.OPEN_SLACK_SECONDS),
            numberField(c, p, "Reset slack sec", AutomaticSecondaryCannonControllerBlockEntity.RESET_SLACK_SECONDS)
        );
        right.addChild(dogOpen);
        var dogHold = compactColumn("fire_dog_hold");
        dogHold.addChildren(
            numberField(c, p, "Hold miss", AutomaticSecondaryCannonControllerBlockEntity.HOLD_MISS_DISTANCE),
            numberField(c, p, "Hold slack ±s", AutomaticSecondaryCannonControllerBlockEntity.HOLD_SLACK_SECONDS)
        );
        right.addChild(dogHold);
        bindVisible(subscriptions, c, AutomaticSecondaryCannonControllerBlockEntity.PREDICTION_MODE,
            value -> "dogfight".equals(value), dogOpen);
        bindVisible(subscriptions, c, AutomaticSecondaryCannonControllerBlockEntity.FIRE_MODE,
            value -> "continuous".equals(value), holdAngle);
        // The hold section depends on both modes, so it listens to each of them.
        Runnable updateDogHold = () -> setVisible(dogHold,
            "dogfight".equals(c.getState(AutomaticSecondaryCannonControllerBlockEntity.PREDICTION_MODE))
                && "continuous".equals(c.getState(AutomaticSecondaryCannonControllerBlockEntity.FIRE_MODE)));
        // The callback ignores the value it receives and reads both keys fresh, because a change
        // to one key carries no value for the other.
        subscriptions.add(c.state().listen(
            AutomaticSecondaryCannonControllerBlockEntity.PREDICTION_MODE,
            ignored -> updateDogHold.run(),
            true
        ));
        subscriptions.add(c.state().listen(
            AutomaticSecondaryCannonControllerBlockEntity.FIRE_MODE,
            ignored -> updateDogHold.run(),
            true
        ));
        page.addChildren(left, right);
        return page;
    }

    /**
     * Left column shows link and firing counts; right column offers the same recompute command as
     * the aim page plus a command that clears all links.
     */
    private static UIElement linkPage(AutomaticSecondaryCannonControllerBlockEntity c, Player p) {
        var page = page("link");
        var left = compactColumn("link_left");
        var right = compactColumn("link_right");
        left.addChildren(
            status("Linked mounts", () -> Integer.toString(c.getState(
                AutomaticSecondaryCannonControllerBlockEntity.LINKED_MOUNTS
            ).size())),
            status("Assembled", () -> integer(c.getState(AutomaticSecondaryCannonControllerBlockEntity.ASSEMBLED_COUNT))),
            status("Ready", () -> integer(c.getState(AutomaticSecondaryCannonControllerBlockEntity.READY_COUNT))),
            status("Confirmed shots", () -> integer(c.getState(AutomaticSecondaryCannonControllerBlockEntity.FIRED_COUNT)))
        );
        right.addChildren(
            staticLine("Link tool", "Use Cannon Linker"),
            action("Calculate Offset", () -> LdLibCommandBridge.invoke(c, p,
                AutomaticSecondaryCannonControllerBlockEntity.RECOMPUTE_LOGICAL_MUZZLE_OFFSET,
                Unit.INSTANCE)),
            action("Clear Links", () -> LdLibCommandBridge.invoke(c, p,
                AutomaticSecondaryCannonControllerBlockEntity.CLEAR_LINKS, Unit.INSTANCE))
        );
        page.addChildren(left, right);
        return page;
    }

    /**
     * Registers one listener for the key whose callback tests the new value and applies the result
     * to every given element; the subscription goes into the bag rather than being returned.
     */
    private static <T> void bindVisible(
        UiSubscriptionBag subscriptions,
        AutomaticSecondaryCannonControllerBlockEntity controller,
        StateKey<T> key,
        Predicate<T> predicate,
        UIElement... elements
    ) {
        subscriptions.add(controller.state().listen(key, value -> {
            boolean visible = predicate.test(value);
            for (UIElement element : elements) {
                setVisible(element, visible);
            }
        }, true));
    }

    /**
     * Sets visibility and display together, as selectPage does for pages, so hidden sections are
     * neither drawn nor left as set-aside space in the layout.
     */
    private static void setVisible(UIElement element, boolean visible) {
        element.setVisible(visible);
        element.setDisplay(visible);
    }

    /**
     * A full-width button whose text is rebuilt on every screen tick from the string state,
     * upper-cased with the root locale; a prediction mode of "dogfight" reads "Predict: DOGFIGHT".
     * Clicking only sends the Unit command, and the new text appears once the state changes.
     */
    private static UIElement cycle(
        AutomaticSecondaryCannonControllerBlockEntity c,
        Player p,
        String name,
        StateKey<String> key,
        CommandKey<Unit> command
    ) {
        var line = row("cycle_" + name, ROW_HEIGHT);
        var button = new Button() {
            @Override
            public void screenTick() {
                super.screenTick();
                setText(Component.literal(name + ": " + c.getState(key).toUpperCase(Locale.ROOT)));
            }
        };
        button.setOnClick(event -> LdLibCommandBridge.invoke(c, p, command, Unit.INSTANCE));
        styleButton(button);
        line.addChild(button);
        return line;
    }

    /**
     * Same as cycle but for a Boolean state, rendered as ON or OFF; the Boolean is unboxed on
     * every tick.
     */
    private static UIElement cycleBoolean(
        AutomaticSecondaryCannonControllerBlockEntity c,
        Player p,
        String name,
        StateKey<Boolean> key,
        CommandKey<Unit> command
    ) {
        var line = row("cycle_" + name, ROW_HEIGHT);
        var button = new Button() {
            @Override
            public void screenTick() {
                super.screenTick();
                setText(Component.literal(name + ": " + (c.getState(key) ? "ON" : "OFF")));
            }
        };
        button.setOnClick(event -> LdLibCommandBridge.invoke(c, p, command, Unit.INSTANCE));
        styleButton(button);
        line.addChild(button);
        return line;
    }

    /**
     * The field's text is set once from state with four decimals and is not refreshed afterwards.
     * Every edit is trimmed and parsed; each edit that parses sends the per-key number command, so
     * typing "12" sends 1 and then 12. Text that does not parse, such as an empty field or a lone
     * "-", is dropped without a command, and a null value is treated as empty.
     */
    private static UIElement numberField(
        AutomaticSecondaryCannonControllerBlockEntity c,
        Player p,
        String name,
        StateKey<Double> key
    ) {
        var line = row("number_" + name, ROW_HEIGHT);
        var label = label(Component.literal(name), 0x555555, Horizontal.LEFT);
        label.layout(layout -> layout.width(LABEL_WIDTH));
        var field = styledTextField();
        field.setText(format(c.getState(key)));
        field.setTextResponder(value -> {
            try {
                LdLibCommandBridge.invoke(c, p,
                    AutomaticSecondaryCannonControllerBlockEntity.setNumberCommand(key),
                    Double.parseDouble(value == null ? "" : value.trim()));
            } catch (NumberFormatException ignored) {
            }
        });
        line.addChildren(label, field);
        return line;
    }

    /**
     * Like numberField but with no parsing: every edit, including an empty one, is trimmed and
     * sent as a string command, and null becomes the empty string.
     */
    private static UIElement textField(
        AutomaticSecondaryCannonControllerBlockEntity c,
        Player p,
        String name,
        StateKey<String> key,
        CommandKey<String> command
    ) {
        var line = row("text_" + name, ROW_HEIGHT);
        var label = label(Component.literal(name), 0x555555, Horizontal.LEFT);
        label.layout(layout -> layout.width(LABEL_WIDTH));
        var field = styledTextField();
        field.setText(c.getState(key));
        field.setTextResponder(value -> LdLibCommandBridge.invoke(
            c, p, command, value == null ? "" : value.trim()));
        line.addChildren(label, field);
        return line;
    }

    /**
     * Name label on the left at the fixed label width; value label on the right takes the
     * remaining width through flex 1.
     */
    private static UIElement status(String name, Supplier<String> value) {
        var line = row("status_" + name, ROW_HEIGHT);
        var nameLabel = label(Component.literal(name), 0x555555, Horizontal.LEFT);
        nameLabel.layout(layout -> layout.width(LABEL_WIDTH));
        // Re-evaluates the supplier on every screen tick so the text follows controller state
        // without listeners.
        var valueLabel = new Label() {
            @Override
            public void screenTick() {
                super.screenTick();
                setText(Component.literal(value.get()));
            }
        };
        // Sets the text once now so the label is filled before its first tick.
        valueLabel.setText(Component.literal(value.get()));
        applyLabelStyle(valueLabel, 0x242424, Horizontal.RIGHT);
        valueLabel.layout(layout -> layout.flex(1.0F));
        line.addChildren(nameLabel, valueLabel);
        return line;
    }

    /**
     * Reuses status with a supplier that always returns the same string, so the row keeps
     * identical layout and styling.
     */
    private static UIElement staticLine(String name, String value) {
        return status(name, () -> value);
    }

    /**
     * A button with fixed text whose click runs the given action; any command sending is up to the
     * caller.
     */
    private static UIElement action(String text, Runnable action) {
        var line = row("action_" + text, ROW_HEIGHT);
        var button = new Button();
        button.setText(Component.literal(text));
        button.setOnClick(event -> action.run());
        styleButton(button);
        line.addChild(button);
        return line;
    }

    /**
     * Light text and zero padding; flex 1 lets the button take the full row width when it is the
     * row's only child.
     */
    private static void styleButton(Button button) {
        button.textStyle(style -> style
            .textColor(0xE8F4FF)
            .textShadow(false)
            .fontSize(7.0F));
        button.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
            layout.paddingAll(0.0F);
        });
    }

    /**
     * A page is a row, so its two columns sit side by side; the class hooks the page into the
     * weapon window style.
     */
    private static UIElement page(String id) {
        var page = row("page_" + id, PAGE_HEIGHT)
            .addClass("__taov_weapon_ui_window__");
        page.layout(layout -> layout.paddingAll(4.0F));
        return page;
    }

    /**
     * Both columns of a page use flex 1, so they share the page width equally, and 100% height so
     * they fill the page.
     */
    private static UIElement compactColumn(String id) {
        var column = new UIElement()
            .setId(id)
            .layout(layout -> {
                layout.flex(1.0F);
                layout.heightPercent(100.0F);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(1.5F);
            });
        return column;
    }

    /**
     * Only render calls this, with root set to true; the false branch stretches to the parent's
     * width instead of using the fixed width and padding.
     */
    private static UIElement column(String id, boolean root) {
        var column = new UIElement()
            .setId(id)
            .layout(layout -> {
                if (root) {
                    layout.width(ROOT_WIDTH);
                    layout.paddingAll(5.0F);
                } else {
                    layout.widthPercent(100.0F);
                }
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(2.0F);
            });
        if (root) {
            // Styles are attached once at the root rather than on every element.
            TaovWeaponUiStyles.attach(column);
        }
        return column;
    }

    /**
     * Prefixes every row id with the controller name. Shrink 0 keeps each row at its given height
     * in a column instead of letting it be squeezed when the content is taller than the page.
     */
    private static UIElement row(String id, float height) {
        return new UIElement()
            .setId("automatic_secondary_cannon_controller_" + id)
            .layout(layout -> {
                layout.widthPercent(100.0F);
                layout.height(height);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.justifyContent(AlignContent.START);
                layout.gapAll(3.0F);
                layout.flexShrink(0.0F);
            });
    }

    /**
     * Tab buttons use dark text and the taller tab height, unlike styleButton; flex 1 spreads the
     * six tabs evenly across the tab row.
     */
    private static Button tabButton(String text) {
        var button = new Button();
        button.setText(Component.literal(text));
        button.textStyle(style -> style
            .textColor(0x202020)
            .textShadow(false)
            .fontSize(7.0F));
        button.layout(layout -> {
            layout.flex(1.0F);
            layout.height(TAB_HEIGHT);
            layout.paddingAll(0.0F);
        });
        return button;
    }

    /**
     * Shows the selected page, hides and removes every other one from layout, and updates each
     * tab's selected style; an index outside the array range leaves no page shown.
     */
    private static void selectPage(int selected, Button[] buttons, UIElement[] pages) {
        for (int index = 0; index < pages.length; index++) {
            boolean active = index == selected;
            pages[index].setVisible(active);
            pages[index].setDisplay(active);
            TaovWeaponUiStyles.setSelected(buttons[index], active);
        }
    }

    /**
     * Flex 1 fills the space after the fixed-width label; the horizontal padding keeps text off
     * the field's edges.
     */
    private static TextField styledTextField() {
        var field = new TextField();
        field.textFieldStyle(style -> style
            .textColor(0xE8F4FF)
            .cursorColor(0xFFFFFFFF)
            .textShadow(false)
            .fontSize(7.0F));
        field.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(2.0F);
        });
        return field;
    }

    /**
     * Builds a label with fixed text and applies the shared label styling.
     */
    private static Label label(Component text, int color, Horizontal alignment) {
        var label = new Label();
        label.setText(text);
        applyLabelStyle(label, color, alignment);
        return label;
    }

    /**
     * Adaptive sizing is off so the layout alone sets the label's size; hidden overflow keeps long
     * text inside that box.
     */
    private static void applyLabelStyle(Label label, int color, Horizontal alignment) {
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1.0F)
            .textColor(color)
            .textShadow(false)
            .fontSize(7.0F)
            .textAlignHorizontal(alignment)
            .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
    }

    /**
     * The root locale keeps a dot as decimal separator whatever the default locale; 0.5 becomes
     * "0.5000".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Math.round rounds halves upward, so 2.5 shows as "3" and -2.5 as "-2".
     */
    private static String integer(double value) {
        return Long.toString(Math.round(value));
    }

    /**
     * Shared by every Boolean status row so flags read the same way on every page.
     */
    private static String yesNo(boolean value) {
        return value ? "YES" : "NO";
    }
}
