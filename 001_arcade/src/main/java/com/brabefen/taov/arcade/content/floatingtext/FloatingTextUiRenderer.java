/*
 * Builds the editing screen for a floating-text block entity: a titled root holding two tab
 * buttons and a host element that shows either a layout page (six numeric rows plus an alignment
 * toggle) or a multi-line text page. Every control reads its value by observing a state key on the
 * block entity and sends edits back as a command through LdLibCommandBridge, instead of writing
 * the block entity directly. One UiSubscriptionBag, attached to the root, is shared by every
 * observe call on both pages. Both pages are built once, and switching tabs swaps the same
 * instances in and out of the host.
 */
package com.brabefen.taov.arcade.content.floatingtext;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibStateBindings;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

final class FloatingTextUiRenderer {

    static final float ROOT_WIDTH = 280;
    static final float ROOT_HEIGHT = 250;

    /**
     * These class names must match the selectors in STYLESHEET character for character, or the
     * elements that add them lose their background and padding.
     */
    static final String ROOT_CLASS = "__floating_text_root__";
    static final String PANEL_CLASS = "__floating_text_panel__";
    static final String FIELD_CLASS = "__floating_text_field__";

    static final String STYLESHEET = """
            .__floating_text_root__ {
              background: built-in(ui-ore:BORDER_7);
            }

            .__floating_text_panel__ {
              background: built-in(ui-ore:RECT2);
              padding-all: 4;
            }

            .__floating_text_field__ {
              background: built-in(ui-ore:RECT2);
              padding-all: 2;
            }
            """;

    private static final float PADDING = 6;
    private static final float GAP = 4;
    private static final float ROW_HEIGHT = 18;
    private static final float LABEL_WIDTH = 100;
    /**
     * Both colours are ARGB with full alpha: TEXT_COLOR is used for inputs and buttons,
     * MUTED_COLOR for labels.
     */
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int MUTED_COLOR = 0xFFC8C8C8;

    private FloatingTextUiRenderer() {
    }

    @NotNull
    static ModularUI render(@NotNull FloatingTextBlockEntity blockEntity, @NotNull Player player) {
        var root = new UIElement()
                .setId("floating_text_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    layout.height(ROOT_HEIGHT);
                    layout.paddingAll(PADDING);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                });
        root.addClass(ROOT_CLASS);
        root.addLocalStylesheet(STYLESHEET);

        // The bag is created before either page so that both pages register their observers into
        // it, including the page that is not shown at first.
        UiSubscriptionBag subscriptions = UiSubscriptionBag.attachTo(root);
        // Because both pages are built here and only re-parented on tab switches, unsent editor
        // text and its dirty flag survive a switch away and back.
        var settingsPage = settingsPage(blockEntity, player, subscriptions);
        var textPage = textPage(blockEntity, player, subscriptions);
        UIElement pageHost = new UIElement()
                .setId("floating_text_page_host")
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.flex(1);
                    layout.flexDirection(FlexDirection.COLUMN);
                });

        var settingsTab = tabButton(Component.translatable("gui.taov_arcade.floating_text.tab.layout"));
        var textTab = tabButton(Component.translatable("gui.taov_arcade.floating_text.tab.text"));
        // One-slot arrays hold the two selectors so that each click lambda can call a Runnable
        // assigned after the lambda is written.
        Runnable[] selectSettings = new Runnable[1];
        Runnable[] selectText = new Runnable[1];
        selectSettings[0] = () -> {
            pageHost.clearAllChildren();
            pageHost.addChild(settingsPage);
            // The button for the page being shown is set inactive and the other is set active.
            settingsTab.setActive(false);
            textTab.setActive(true);
        };
        selectText[0] = () -> {
            pageHost.clearAllChildren();
            pageHost.addChild(textPage);
            settingsTab.setActive(true);
            textTab.setActive(false);
        };
        settingsTab.setOnClick(event -> selectSettings[0].run());
        textTab.setOnClick(event -> selectText[0].run());
        // The layout page is selected first, which also sets the starting active state of both
        // buttons before they are added to the tab row.
        selectSettings[0].run();

        UIElement tabs = new UIElement()
                .setId("floating_text_tabs")
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.gapAll(2);
                });
        tabs.addChildren(settingsTab, textTab);
        root.addChildren(title(), tabs, pageHost);
        // The root's local stylesheet is applied together with the merged ore stylesheet obtained
        // from StylesheetManager.
        return ModularUI.of(UI.of(
                root,
                List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))
        ), player);
    }

    private static UIElement settingsPage(
            FloatingTextBlockEntity blockEntity,
            Player player,
            UiSubscriptionBag subscriptions
    ) {
        UIElement page = panel("floating_text_layout_page");
        // The order of these children is the order of the rows on screen, top to bottom.
        page.addChildren(
                numberRow(subscriptions, blockEntity, player, "offset_x", "gui.taov_arcade.floating_text.field.offset_x",
                        FloatingTextBlockEntity.OFFSET_X, FloatingTextBlockEntity.SET_OFFSET_X),
                numberRow(subscriptions, blockEntity, player, "offset_y", "gui.taov_arcade.floating_text.field.offset_y",
                        FloatingTextBlockEntity.OFFSET_Y, FloatingTextBlockEntity.SET_OFFSET_Y),
                numberRow(subscriptions, blockEntity, player, "offset_z", "gui.taov_arcade.floating_text.field.offset_z",
                        FloatingTextBlockEntity.OFFSET_Z, FloatingTextBlockEntity.SET_OFFSET_Z),
                numberRow(subscriptions, blockEntity, player, "line_spacing", "gui.taov_arcade.floating_text.field.line_spacing",
                        FloatingTextBlockEntity.LINE_SPACING, FloatingTextBlockEntity.SET_LINE_SPACING),
                numberRow(subscriptions, blockEntity, player, "vertical_padding", "gui.taov_arcade.floating_text.field.vertical_padding",
                        FloatingTextBlockEntity.VERTICAL_PADDING, FloatingTextBlockEntity.SET_VERTICAL_PADDING),
                numberRow(subscriptions, blockEntity, player, "horizontal_padding", "gui.taov_arcade.floating_text.field.horizontal_padding",
                        FloatingTextBlockEntity.HORIZONTAL_PADDING, FloatingTextBlockEntity.SET_HORIZONTAL_PADDING),
                alignmentRow(subscriptions, blockEntity, player)
        );
        return page;
    }

    private static UIElement textPage(
            FloatingTextBlockEntity blockEntity,
            Player player,
            UiSubscriptionBag subscriptions
    ) {
        UIElement page = panel("floating_text_text_page");
        TextArea editor = new TextArea();
        editor.setId("floating_text_editor");
        editor.addClass(FIELD_CLASS);
        editor.contentView.addClass(FIELD_CLASS);
        editor.layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
        });
        editor.textAreaStyle(style -> style
                .textColor(TEXT_COLOR)
                .cursorColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8)
                .verticalScrollDisplay(ScrollDisplay.AUTO)
                .horizontalScrollDisplay(ScrollDisplay.NEVER)
                .viewMode(ScrollerMode.VERTICAL)
                .lineSpacing(1));
        // committed holds the text last seen from the server or last sent by Apply, and dirty
        // marks that the editor differs from it; both are arrays so the lambdas below can change
        // them.
        String[] committed = {blockEntity.text()};
        boolean[] dirty = {false};
        // Suppresses dirty tracking while the editor content is replaced programmatically.
        boolean[] syncing = {true};
        // The first fill happens while syncing is still true, so the lines responder does not
        // compare it against committed.
        editor.setValue(splitLines(committed[0]), false);
        syncing[0] = false;
        editor.setLinesResponder(lines -> {
            if (!syncing[0]) {
                // Dirty is recomputed on each change, so editing back to the committed text clears
                // it: with committed "a\nb", lines ["a","b"] join to "a\nb" and give false.
                dirty[0] = !joinLines(lines).equals(committed[0]);
            }
        });
        // Each observed value updates committed, but the editor is only overwritten when there are
        // no unsent edits; a null value counts as empty text.
        LdLibStateBindings.observe(subscriptions, blockEntity, FloatingTextBlockEntity.TEXT, value -> {
            String serverText = value == null ? "" : value;
            committed[0] = serverText;
            if (!dirty[0]) {
                syncing[0] = true;
                // The finally block resets syncing even if setValue throws, otherwise later typing
                // would never set dirty again.
                try {
                    editor.setValue(splitLines(serverText), false);
                } finally {
                    syncing[0] = false;
                }
            }
        });
        Button apply = tabButton(Component.translatable("gui.taov_arcade.floating_text.action.apply_text"));
        apply.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        // Apply sends SET_TEXT only when the joined text differs from committed, updates committed
        // at once, and clears dirty in both cases so later server values refresh the editor again.
        apply.setOnClick(event -> {
            String next = joinLines(editor.getValue());
            if (!next.equals(committed[0])) {
                LdLibCommandBridge.invoke(blockEntity, player, FloatingTextBlockEntity.SET_TEXT, next);
                committed[0] = next;
            }
            dirty[0] = false;
        });
        page.addChildren(editor, apply);
        return page;
    }

    private static UIElement alignmentRow(
            UiSubscriptionBag subscriptions,
            FloatingTextBlockEntity blockEntity,
            Player player
    ) {
        UIElement row = row("floating_text_alignment_row");
        row.addChild(label(Component.translatable("gui.taov_arcade.floating_text.field.alignment"), Horizontal.LEFT, LABEL_WIDTH));
        var cycle = tabButton(Component.empty());
        cycle.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        // left mirrors the latest observed alignment and starts from blockEntity.leftAligned(); a
        // click sends its negation instead of flipping it, so the button text changes only when
        // the observer reports the new value.
        boolean[] left = {blockEntity.leftAligned()};
        Runnable refresh = () -> cycle.setText(Component.translatable(
                left[0] ? "gui.taov_arcade.floating_text.alignment.left"
                        : "gui.taov_arcade.floating_text.alignment.center"));
        cycle.setOnClick(event -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                FloatingTextBlockEntity.SET_LEFT_ALIGNED,
                !left[0]
        ));
        LdLibStateBindings.observe(subscriptions, blockEntity, FloatingTextBlockEntity.LEFT_ALIGNED, value -> {
            // Null and false both give the centre label.
            left[0] = Boolean.TRUE.equals(value);
            refresh.run();
        });
        refresh.run();
        row.addChild(cycle);
        return row;
    }

    private static UIElement numberRow(
            UiSubscriptionBag subscriptions,
            FloatingTextBlockEntity blockEntity,
            Player player,
            String id,
            String labelKey,
            StateKey<Double> stateKey,
            CommandKey<Double> command
    ) {
        UIElement row = row("floating_text_" + id + "_row");
        row.addChild(label(Component.translatable(labelKey), Horizontal.LEFT, LABEL_WIDTH));
        TextField field = new TextField();
        field.setId("floating_text_" + id + "_input");
        field.addClass(FIELD_CLASS);
        // The field accepts only doubles from -128 to 128.
        field.setNumbersOnlyDouble(-128d, 128d);
        field.textFieldStyle(style -> style
                .textColor(TEXT_COLOR)
                .cursorColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8));
        field.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        LdLibStateBindings.observe(subscriptions, blockEntity, stateKey, value -> {
            // The field is left alone while it has focus, so observed values never replace input
            // that is still being typed.
            if (!field.isFocused()) {
                // Locale.ROOT keeps the decimal separator a dot, matching Double.parseDouble in
                // the responder; 1.5 is shown as "1.500", and a null value shows
                // stateKey.fallback().
                field.setText(
                        String.format(Locale.ROOT, "%.3f", value == null ? stateKey.fallback() : value),
                        false);
            }
        });
        // Every text change that parses is sent immediately, so typing "1.25" may send 1.0 for
        // "1." and then 1.2 and 1.25; partial input such as "-" throws and is ignored.
        field.setTextResponder(raw -> {
            try {
                double value = Double.parseDouble(raw);
                // parseDouble also accepts "NaN" and "Infinity", which this check keeps from being
                // sent.
                if (Double.isFinite(value)) {
                    LdLibCommandBridge.invoke(blockEntity, player, command, value);
                }
            } catch (NumberFormatException ignored) {
            }
        });
        row.addChild(field);
        return row;
    }

    private static UIElement title() {
        // The width passed in is 280 minus 6 on each side, giving 268, and the layout below then
        // also sets the width to 100 percent of the parent.
        Label title = label(Component.translatable("gui.taov_arcade.floating_text.title"), Horizontal.CENTER,
                ROOT_WIDTH - PADDING * 2);
        title.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        return title;
    }

    private static UIElement panel(String id) {
        return new UIElement()
                .setId(id)
                .addClass(PANEL_CLASS)
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.heightPercent(100);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(2);
                });
    }

    private static UIElement row(String id) {
        return new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(3);
                });
    }

    /**
     * A fixed width with flexShrink 0 keeps every row's label at the same width, while the input
     * beside it takes the rest of the row through flex(1).
     */
    private static Label label(Component text, Horizontal horizontal, float width) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textColor(MUTED_COLOR)
                .textShadow(false)
                .fontSize(8)
                .textWrap(TextWrap.HOVER_ROLL)
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
        label.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0);
        });
        return label;
    }

    /**
     * Besides the two tabs, this builds the Apply button and the alignment button; those callers
     * change the default 72-wide layout after creating it.
     */
    private static Button tabButton(Component text) {
        Button button = new Button();
        button.setText(text);
        button.textStyle(style -> style
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8));
        button.layout(layout -> {
            layout.width(72);
            layout.height(ROW_HEIGHT);
        });
        return button;
    }

    /**
     * CRLF is replaced before lone CR, otherwise each CRLF would become two breaks; the limit of
     * -1 keeps trailing empty lines, so "a\r\nb\r" becomes ["a","b",""].
     */
    private static String[] splitLines(String source) {
        return (source == null ? "" : source)
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .split("\n", -1);
    }

    /**
     * Joining is the inverse of splitLines, so ["a","b",""] gives "a\nb\n"; null, an empty array
     * and [""] all give "".
     */
    private static String joinLines(String[] lines) {
        return lines == null || lines.length == 0 ? "" : String.join("\n", lines);
    }
}
