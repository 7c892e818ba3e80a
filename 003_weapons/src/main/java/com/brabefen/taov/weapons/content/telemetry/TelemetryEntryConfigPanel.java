/*
 * Builds a panel where a player adds and removes telemetry entries, each a key plus a signal mode,
 * on a physics-body block entity. The top bar holds a key field, a mode toggle and an add button.
 * Add and remove send commands through LdLibCommandBridge with the supplied command keys; they do
 * not edit the list directly. The list is read back from entriesSupplier when the panel is built
 * and on every screen and server tick, and rows are rebuilt only when the supplied list differs
 * from a cached copy. Element ids are built from idPrefix and text keys from langPrefix.
 */
package com.brabefen.taov.weapons.content.telemetry;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.taov.weapons.TaovWeapons;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public final class TelemetryEntryConfigPanel extends UIElement {

    private static final float ROW_HEIGHT = 18f;
    private static final float GAP = 5f;
    private static final int MUTED_COLOR = 0x555555;
    private static final int VALUE_COLOR = 0x1e4e67;
    private static final int INPUT_TEXT_COLOR = 0xe8f4ff;
    private static final int INPUT_CURSOR_COLOR = 0xffffffff;

    private final OnPhysicsBodyBlockEntity blockEntity;
    private final Player player;
    private final Supplier<List<TelemetryEntryConfig>> entriesSupplier;
    private final CommandKey<TelemetryEntryConfig> addCommand;
    private final CommandKey<String> removeCommand;
    private final String idPrefix;
    private final String langPrefix;

    /**
     * Built in the constructor, not in its declaration, because its id needs idPrefix from the
     * constructor argument.
     */
    private final TextField keyField;
    private final Button modeButton = new Button();
    private final ScrollerView list = new ScrollerView();

    /**
     * Mode that the next added entry will use; it starts as REAL and never changes entries that
     * already exist.
     */
    private TelemetrySignalMode draftMode = TelemetrySignalMode.REAL;
    /**
     * Copy of the entries last drawn, compared against the supplier's list so rows are rebuilt
     * only on change.
     */
    private List<TelemetryEntryConfig> lastEntries = List.of();

    public TelemetryEntryConfigPanel(
            @NotNull OnPhysicsBodyBlockEntity blockEntity,
            @NotNull Player player,
            @NotNull Supplier<List<TelemetryEntryConfig>> entriesSupplier,
            @NotNull CommandKey<TelemetryEntryConfig> addCommand,
            @NotNull CommandKey<String> removeCommand,
            @NotNull String idPrefix,
            @NotNull String langPrefix
    ) {
        this.blockEntity = blockEntity;
        this.player = player;
        this.entriesSupplier = entriesSupplier;
        this.addCommand = addCommand;
        this.removeCommand = removeCommand;
        this.idPrefix = idPrefix;
        this.langPrefix = langPrefix;
        this.keyField = textField(idPrefix + "_entry_key_input");

        this.setId(idPrefix + "_entry_config_panel");
        this.layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(GAP);
        });
        // Children are added in this order, so the top bar sits above the list in the column
        // layout.
        this.addChildren(topBar(), listView());
        // Fills the list right away; the entriesSupplier and list fields it reads are already
        // assigned at this point.
        refreshRows();
    }

    @Override
    public void screenTick() {
        super.screenTick();
        // Polling on each tick is cheap because refreshRows returns early when the entries are
        // equal to lastEntries.
        refreshRows();
    }

    @Override
    public void serverTick() {
        super.serverTick();
        refreshRows();
    }

    @NotNull
    private UIElement topBar() {
        var top = row(idPrefix + "_entry_top_bar");
        keyField.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        keyField.setTextResponder(value -> {});

        modeButton.setText(modeLabel());
        modeButton.textStyle(style -> style.textColor(INPUT_TEXT_COLOR).textShadow(false).fontSize(8));
        modeButton.layout(layout -> {
            layout.width(42f);
            layout.height(ROW_HEIGHT);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        modeButton.style(style -> style.tooltips(text("mode.tooltip")));
        // Flips between the two modes and relabels the button; the new mode only takes effect on
        // the next add.
        modeButton.setOnClick(e -> {
            draftMode = draftMode == TelemetrySignalMode.REAL
                    ? TelemetrySignalMode.BOOLEAN
                    : TelemetrySignalMode.REAL;
            modeButton.setText(modeLabel());
        });

        var add = new Button();
        add.setText(text("add"));
        add.textStyle(style -> style.textColor(INPUT_TEXT_COLOR).textShadow(false).fontSize(8));
        add.layout(layout -> {
            layout.width(22f);
            layout.height(ROW_HEIGHT);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        add.style(style -> style.tooltips(text("add.tooltip")));
        add.setOnClick(e -> {
            // The key is taken from the field as typed, and the entry is built before the blank
            // check.
            TelemetryEntryConfig entry = new TelemetryEntryConfig(keyField.getText(), draftMode);
            // A blank key sends nothing and leaves the field as it is.
            if (entry.key().isBlank()) {
                return;
            }
            // The new row appears only on a later tick, once the supplier returns a list that
            // contains the entry.
            LdLibCommandBridge.invoke(blockEntity, player, addCommand, entry);
            keyField.setText("");
        });

        top.addChildren(keyField, modeButton, add);
        return top;
    }

    @NotNull
    private ScrollerView listView() {
        list.setId(idPrefix + "_entry_list");
        list.layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
        });
        list.addClass("__taov_weapon_ui_value__");
        list.viewContainer(container -> container.layout(layout -> {
            layout.widthPercent(100);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.gapAll(2);
        }));
        list.horizontalScroller(scroller -> scroller.setDisplay(false));
        list.verticalScroller(scroller -> scroller.layout(layout -> {
            layout.width(4);
            layout.heightPercent(100);
        }));
        return list;
    }

    private void refreshRows() {
        List<TelemetryEntryConfig> entries = entriesSupplier.get();
        // Rebuild the rows only when the entries have changed
        if (entries.equals(lastEntries)) {
            return;
        }
        // A copy is stored so the next check compares against a snapshot, even if the supplier
        // reuses and mutates its list; List.copyOf throws on null elements.
        lastEntries = List.copyOf(entries);
        // Every row is rebuilt from scratch, so no per-row state survives a change.
        list.clearAllScrollViewChildren();

        if (entries.isEmpty()) {
            // When the entries change to an empty list, one muted label fills the first row.
            Label empty = label(text("empty"), MUTED_COLOR, Horizontal.LEFT);
            empty.layout(layout -> {
                layout.widthPercent(100);
                layout.height(ROW_HEIGHT);
            });
            list.addScrollViewChild(empty);
            return;
        }

        entries.forEach(entry -> list.addScrollViewChild(entryRow(entry)));
    }

    @NotNull
    private UIElement entryRow(@NotNull TelemetryEntryConfig entry) {
        var row = row(idPrefix + "_entry_" + entry.key());
        // Shows the key and the localized mode name; for example, BOOLEAN mode looks up langPrefix
        // + ".mode.boolean".
        Label summary = label(text("entry_summary", entry.key(), text("mode." + entry.mode().serializedName())),
                VALUE_COLOR, Horizontal.LEFT);
        summary.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });

        var remove = new Button();
        remove.setText(text("remove"));
        remove.textStyle(style -> style.textColor(INPUT_TEXT_COLOR).textShadow(false).fontSize(8));
        remove.layout(layout -> {
            layout.width(ROW_HEIGHT);
            layout.height(ROW_HEIGHT);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        remove.style(style -> style.tooltips(text("remove.tooltip", entry.key())));
        // Only the entry's key is sent, so the command's handler chooses which entry to remove.
        remove.setOnClick(e -> LdLibCommandBridge.invoke(blockEntity, player, removeCommand, entry.key()));

        row.addChildren(summary, remove);
        return row;
    }

    @NotNull
    private Component modeLabel() {
        // With REAL selected this resolves langPrefix + ".mode.real", the same key a row uses for
        // a REAL entry.
        return text("mode." + draftMode.serializedName());
    }

    @NotNull
    private Component text(@NotNull String key, Object... args) {
        // Keys are namespaced under langPrefix; for example, prefix "x" and key "add" give
        // "x.add", and args fill the translation.
        return TaovWeapons.UI_TEXT.text(langPrefix + "." + key, args);
    }

    @NotNull
    private static UIElement row(@NotNull String id) {
        // Rows have a fixed height and do not shrink, so they keep their size inside the scrolling
        // column.
        return new UIElement().setId(id).layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(4);
            layout.flexShrink(0);
        });
    }

    @NotNull
    private static Label label(@NotNull Component text, int color, @NotNull Horizontal horizontal) {
        var label = new Label();
        label.setText(text);
        // Size is fixed rather than fitted to the text, and long text uses HOVER_ROLL wrapping
        // inside the given box.
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1f)
                .textColor(color)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    @NotNull
    private static TextField textField(@NotNull String id) {
        var field = new TextField();
        field.setId(id);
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
}
