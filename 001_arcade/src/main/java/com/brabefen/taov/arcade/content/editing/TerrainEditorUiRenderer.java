/*
 * Builds the client-side menu for the terrain editor held item: a fixed-size panel with a shape
 * selector, a parameter area rebuilt for each shape, and an editable list of target block ids. All
 * controls share one single-element draft array, and each edit replaces draft[0] with a new draft
 * and then calls sync. sync writes the draft to the held stack and sends it to the server, so both
 * copies track the menu. render builds the whole tree once, fills the parameter area, and wraps
 * the tree with the merged ore stylesheet into a ModularUI for the holder's player.
 */
package com.brabefen.taov.arcade.content.editing;

import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundTerrainEditorConfigPayload;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Static-only factory; the private constructor blocks instances, and render is the only entry
 * point.
 */
final class TerrainEditorUiRenderer {

    private static final float ROOT_WIDTH = 260f;
    private static final float ROOT_HEIGHT = 208f;
    /**
     * ROW_HEIGHT is the shared height for every row, label, button, field and stepper, so changing
     * it resizes all controls together.
     */
    private static final float ROW_HEIGHT = 18f;

    /**
     * These class names must match the selectors written in LSS exactly. panel attaches LSS and
     * ROOT_CLASS to the root, and the block list scroller carries VALUE_CLASS.
     */
    private static final String ROOT_CLASS = "__arcade_editor_root__";
    private static final String VALUE_CLASS = "__arcade_editor_value__";
    private static final String LSS = """
        .__arcade_editor_root__ {
          background: built-in(ui-ore:BORDER_7);
        }

        .__arcade_editor_value__ {
          background: built-in(ui-ore:RECT2);
          padding-all: 2;
        }
        """;

    /**
     * TEXT colors names and block ids, VALUE colors the stepper numbers, and MUTED colors the
     * empty-list placeholder.
     */
    private static final int TEXT = 0xffffff;
    private static final int VALUE = 0xffffff;
    private static final int MUTED = 0xc8c8c8;

    private TerrainEditorUiRenderer() {
    }

    /**
     * Builds the tree top to bottom: title, shape row, parameter column, then block list, which
     * takes the leftover height through flex 1.
     */
    @NotNull
    static ModularUI render(
        @NotNull HeldItemUIMenuType.HeldItemUIHolder holder,
        @NotNull TerrainEditorItem.Draft initial
    ) {
        // single-element holder so the callbacks can replace the current draft
        TerrainEditorItem.Draft[] draft = { initial };
        UIElement root = panel("terrain_editor_root", ROOT_WIDTH, ROOT_HEIGHT);
        root.addChild(title("Terrain Editor"));

        // The labeler maps a null candidate to SPHERE's serialized name, so the selector always
        // has text to show.
        Selector<TerrainEditorItem.Shape> shape = selector(
            List.of(TerrainEditorItem.Shape.values()),
            draft[0].shape(),
            value -> Component.literal((value == null ? TerrainEditorItem.Shape.SPHERE : value).serializedName())
        );
        UIElement parameters = column("terrain_editor_parameters");
        // The draft is replaced before the rebuild because rebuildParameters reads
        // draft[0].shape() to choose which steppers to create.
        shape.setOnValueChanged(value -> {
            draft[0] = draft[0].withShape(value);
            sync(holder, draft[0]);
            rebuildParameters(parameters, holder, draft);
        });
        root.addChild(row("shape", "Shape", shape));
        root.addChild(parameters);
        // Initial fill; later fills come only from the shape callback above.
        rebuildParameters(parameters, holder, draft);

        // BlockList gets the same array, so its edits and the shape or size edits always build on
        // each other's latest draft.
        BlockList blockList = new BlockList(holder, draft);
        root.addChild(blockList);

        return ModularUI.of(UI.of(root, List.of(
            StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED)
        )), holder.player);
    }

    /**
     * Clears the column, then adds one radius stepper for SPHERE or three size steppers for any
     * other shape. Each size callback reads the other two axes from draft[0] at click time, so
     * changing one axis keeps the current values of the other two.
     */
    private static void rebuildParameters(
        UIElement parameters,
        HeldItemUIMenuType.HeldItemUIHolder holder,
        TerrainEditorItem.Draft[] draft
    ) {
        parameters.clearAllChildren();
        if (draft[0].shape() == TerrainEditorItem.Shape.SPHERE) {
            parameters.addChild(row("radius", "Radius", stepper(draft[0].radius(), -1, 1, value -> {
                draft[0] = draft[0].withRadius(value);
                sync(holder, draft[0]);
            })));
        } else {
            parameters.addChild(row("size_x", "Size X", stepper(draft[0].sizeX(), -1, 1, value -> {
                draft[0] = draft[0].withSize(value, draft[0].sizeY(), draft[0].sizeZ());
                sync(holder, draft[0]);
            })));
            parameters.addChild(row("size_y", "Size Y", stepper(draft[0].sizeY(), -1, 1, value -> {
                draft[0] = draft[0].withSize(draft[0].sizeX(), value, draft[0].sizeZ());
                sync(holder, draft[0]);
            })));
            parameters.addChild(row("size_z", "Size Z", stepper(draft[0].sizeZ(), -1, 1, value -> {
                draft[0] = draft[0].withSize(draft[0].sizeX(), draft[0].sizeY(), value);
                sync(holder, draft[0]);
            })));
        }
    }

    /**
     * Keeps its own counter, seeded from initial and separate from the draft; it reports every
     * change through consumer. Steppers rebuilt after a shape change start again from the draft's
     * values.
     */
    private static UIElement stepper(int initial, int minStep, int plusStep, IntConsumer consumer) {
        int[] value = { initial };
        UIElement control = rowOnly("terrain_editor_stepper");
        Label label = label(Component.literal(Integer.toString(value[0])), VALUE, Horizontal.CENTER);
        label.layout(layout -> {
            layout.width(42);
            layout.height(ROW_HEIGHT);
        });
        Button minus = button("-", 20);
        Button plus = button("+", 20);
        minus.setOnClick(event -> {
            // The decrement is clamped at 1. From 1, max(1, 1 + -1) gives 1, so the label stays
            // the same but consumer is still called with 1.
            value[0] = Math.max(1, value[0] + minStep);
            label.setText(Component.literal(Integer.toString(value[0])));
            consumer.accept(value[0]);
        });
        plus.setOnClick(event -> {
            // No upper bound is applied here: 5 becomes 6, and so on.
            value[0] += plusStep;
            label.setText(Component.literal(Integer.toString(value[0])));
            consumer.accept(value[0]);
        });
        control.addChildren(minus, label, plus);
        return control;
    }

    /**
     * Writes locally to the held stack and sends the same tag with the hand to the server. toTag
     * is called once for each destination.
     */
    private static void sync(HeldItemUIMenuType.HeldItemUIHolder holder, TerrainEditorItem.Draft draft) {
        TerrainEditorItem.writeDraft(holder.itemStack, draft.toTag());
        PacketDistributor.sendToServer(new ServerboundTerrainEditorConfigPayload(holder.hand, draft.toTag()));
    }

    /**
     * Fixed-size column with 6 padding and a 5 gap, whose children stretch to the full width.
     */
    private static UIElement panel(String id, float width, float height) {
        return new UIElement()
            .setId(id)
            .addClass(ROOT_CLASS)
            .addLocalStylesheet(LSS)
            .layout(layout -> {
                layout.width(width);
                layout.height(height);
                layout.paddingAll(6);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(5);
            });
    }

    /**
     * Auto height lets the column grow or shrink with the one or three rows that rebuildParameters
     * adds.
     */
    private static UIElement column(String id) {
        return new UIElement()
            .setId(id)
            .layout(layout -> {
                layout.widthPercent(100);
                layout.heightAuto();
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(3);
            });
    }

    /**
     * The name label is fixed at 58 wide and never shrinks. The control takes the remaining width
     * through flex 1. Note that this changes the layout of the control that is passed in.
     */
    private static UIElement row(String id, String name, UIElement control) {
        UIElement row = rowOnly("terrain_editor_" + id);
        Label label = label(Component.literal(name), TEXT, Horizontal.LEFT);
        label.layout(layout -> {
            layout.width(58);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0);
        });
        control.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(label, control);
        return row;
    }

    /**
     * The fixed height and flexShrink 0 keep each row at ROW_HEIGHT even when the parent column
     * runs short of space.
     */
    private static UIElement rowOnly(String id) {
        return new UIElement()
            .setId(id)
            .layout(layout -> {
                layout.widthPercent(100);
                layout.height(ROW_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(4);
                layout.flexShrink(0);
            });
    }

    private static Label title(String text) {
        Label label = label(Component.literal(text), TEXT, Horizontal.LEFT);
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    /**
     * Adaptive sizing is off, so callers must give each label a width and height. Text too long
     * for that box rolls on hover instead of wrapping.
     */
    private static Label label(Component text, int color, Horizontal horizontal) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .textColor(color)
            .textShadow(false)
            .fontSize(8)
            .textAlignHorizontal(horizontal)
            .textAlignVertical(Vertical.CENTER));
        return label;
    }

    /**
     * Zero padding lets a one-character button such as "+" fit widths of only 20 to 22.
     */
    private static Button button(String text, float width) {
        Button button = new Button();
        button.setText(Component.literal(text));
        button.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
            layout.paddingAll(0);
        });
        return button;
    }

    /**
     * Only the block input uses this field. Its text and cursor colors carry a full alpha byte.
     */
    private static TextField textField(String id, String value) {
        TextField field = new TextField();
        field.setId(id);
        field.setText(value);
        field.textFieldStyle(style -> style
            .textColor(0xffffffff)
            .cursorColor(0xffffffff)
            .textShadow(false)
            .fontSize(8));
        field.layout(layout -> {
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(2);
        });
        return field;
    }

    /**
     * Candidates are rendered through label with the given labeler. maxItemCount equals the number
     * of candidates, so the open list has room for every value, and it closes once a value is
     * picked.
     */
    private static <T> Selector<T> selector(List<T> values, T selected, Function<T, Component> labeler) {
        Selector<T> selector = new Selector<>();
        selector.setCandidates(values);
        selector.setCandidateUIProvider(value -> label(labeler.apply(value), TEXT, Horizontal.LEFT));
        selector.setSelected(selected, false);
        selector.selectorStyle(style -> style.maxItemCount(values.size()).closeAfterSelect(true));
        return selector;
    }

    /**
     * Input row over a scroller. refresh rebuilds the scroller from draft[0].blockIds() after each
     * add or remove.
     */
    private static final class BlockList extends UIElement {

        private final HeldItemUIMenuType.HeldItemUIHolder holder;
        private final TerrainEditorItem.Draft[] draft;
        /**
         * Created when the object is constructed; top() then gives it flex and height and places
         * it next to the add button.
         */
        private final TextField input = textField("terrain_editor_block_input", "");
        private final ScrollerView list = new ScrollerView();

        private BlockList(HeldItemUIMenuType.HeldItemUIHolder holder, TerrainEditorItem.Draft[] draft) {
            this.holder = holder;
            this.draft = draft;
            setId("terrain_editor_block_list_panel");
            layout(layout -> {
                layout.widthPercent(100);
                layout.flex(1);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(4);
            });
            // list() configures the scroller before refresh fills it. top() comes first so the
            // input sits above the list.
            addChildren(top(), list());
            refresh();
        }

        private UIElement top() {
            UIElement top = rowOnly("terrain_editor_block_top");
            input.layout(layout -> {
                layout.flex(1);
                layout.height(ROW_HEIGHT);
            });
            Button add = button("+", 22);
            // Ids that are blank after sanitizing are ignored without clearing the input.
            add.setOnClick(event -> {
                String id = TerrainEditorItem.sanitizeBlockId(input.getText());
                if (id.isBlank()) {
                    return;
                }
                // Copying into a LinkedHashSet keeps insertion order and drops duplicates. Adding
                // an id that is already present leaves the set unchanged but still clears the
                // input, syncs and refreshes.
                LinkedHashSet<String> ids = new LinkedHashSet<>(draft[0].blockIds());
                ids.add(id);
                draft[0] = draft[0].withBlockIds(ids);
                input.setText("");
                sync(holder, draft[0]);
                refresh();
            });
            top.addChildren(input, add);
            return top;
        }

        /**
         * Hides the horizontal scroller. The inner container is an auto-height column, so rows
         * stack and only vertical scrolling is offered.
         */
        private ScrollerView list() {
            list.setId("terrain_editor_block_list");
            list.addClass(VALUE_CLASS);
            list.layout(layout -> {
                layout.widthPercent(100);
                layout.flex(1);
            });
            list.viewContainer(container -> container.layout(layout -> {
                layout.widthPercent(100);
                layout.heightAuto();
                layout.flexDirection(FlexDirection.COLUMN);
                layout.gapAll(2);
            }));
            list.horizontalScroller(scroller -> scroller.setDisplay(false));
            return list;
        }

        /**
         * Always clears first, then shows either a single "No target blocks" placeholder or one
         * row per id in the set's iteration order.
         */
        private void refresh() {
            list.clearAllScrollViewChildren();
            Set<String> ids = draft[0].blockIds();
            if (ids.isEmpty()) {
                Label empty = label(Component.literal("No target blocks"), MUTED, Horizontal.LEFT);
                empty.layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(ROW_HEIGHT);
                });
                list.addScrollViewChild(empty);
                return;
            }
            ids.forEach(id -> list.addScrollViewChild(rowFor(id)));
        }

        private UIElement rowFor(String id) {
            // Colons become underscores in the element id: "minecraft:stone" gives
            // "terrain_editor_block_minecraft_stone".
            UIElement row = rowOnly("terrain_editor_block_" + id.replace(':', '_'));
            Label summary = label(Component.literal(id), TEXT, Horizontal.LEFT);
            summary.layout(layout -> {
                layout.flex(1);
                layout.height(ROW_HEIGHT);
            });
            Button remove = button("x", 20);
            // The handler captures this row's id. It removes that id from a fresh copy, syncs and
            // rebuilds the list, which throws away this row.
            remove.setOnClick(event -> {
                LinkedHashSet<String> ids = new LinkedHashSet<>(draft[0].blockIds());
                ids.remove(id);
                draft[0] = draft[0].withBlockIds(ids);
                sync(holder, draft[0]);
                refresh();
            });
            row.addChildren(summary, remove);
            return row;
        }
    }

    /**
     * Callback with a primitive int, used by stepper to report each new value.
     */
    private interface IntConsumer {
        void accept(int value);
    }
}
