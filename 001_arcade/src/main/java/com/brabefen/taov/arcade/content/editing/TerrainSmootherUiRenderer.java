/*
 * Builds the client-side settings screen for the terrain smoother held item, with a Basic tab of
 * kernel controls and an Advanced tab of percentile and step limits. Every control closes over one
 * shared single-element draft array. On each edit it stores the draft returned by the matching
 * with/add/move/remove call back into that array. It then calls sync, which writes the draft to
 * the held stack and sends it to the server. The layer list rebuilds its rows after each
 * structural edit, so the buttons on each row always carry current indices.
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
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundTerrainSmootherConfigPayload;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

final class TerrainSmootherUiRenderer {
    private static final float ROOT_WIDTH = 292.0F;
    private static final float ROOT_HEIGHT = 244.0F;
    private static final float ROW_HEIGHT = 18.0F;
    private static final float SLOT_SIZE = 18.0F;
    /**
     * These class names must match the selectors written inside LSS, so renaming one means editing
     * both places.
     */
    private static final String ROOT_CLASS = "__arcade_smoother_root__";
    private static final String VALUE_CLASS = "__arcade_smoother_value__";
    private static final String TAB_CLASS = "__arcade_smoother_tab__";
    /**
     * Attached as a local stylesheet on the root panel in panel(), so these rules reach the root,
     * the layer scroller (value class) and the two tab buttons.
     */
    private static final String LSS = """
        .__arcade_smoother_root__ {
          background: built-in(ui-ore:BORDER_7);
        }
        
        .__arcade_smoother_value__ {
          background: built-in(ui-ore:RECT2);
          padding-all: 2;
        }
        
        .__arcade_smoother_tab__ {
          background: built-in(ui-ore:RECT2);
          padding-all: 2;
        }
        """;
    /**
     * TEXT and VALUE are both white. MUTED is used only for the hint shown when there are no
     * layers.
     */
    private static final int TEXT = 0xFFFFFF;
    private static final int VALUE = 0xFFFFFF;
    private static final int MUTED = 0xC8C8C8;

    private TerrainSmootherUiRenderer() {
    }

    /**
     * Assembles a root panel holding a title, a tab row and two pages. It builds both pages
     * against the same draft array, so an edit on one tab is visible to every other callback. It
     * returns a ModularUI bound to the holder's player.
     */
    static @NotNull ModularUI render(
        @NotNull HeldItemUIMenuType.HeldItemUIHolder holder,
        @NotNull TerrainSmootherItem.Draft initial
    ) {
        // Single-element holder so every callback sees and replaces the current draft
        var draft = new TerrainSmootherItem.Draft[] { initial };
        var root = panel("terrain_smoother_root", ROOT_WIDTH, ROOT_HEIGHT);
        root.addChild(title("Terrain Smoother"));

        var tabs = rowOnly("terrain_smoother_tabs");
        var basicPage = page("terrain_smoother_basic_page");
        var advancedPage = page("terrain_smoother_advanced_page");
        var basicTab = tabButton("Basic");
        var advancedTab = tabButton("Advanced");
        // Each tab handler captures both pages and both buttons, so one selectTab call can switch
        // visibility and relabel both tabs together.
        basicTab.setOnClick(event -> selectTab(basicPage, advancedPage, basicTab, advancedTab, true));
        advancedTab.setOnClick(event -> selectTab(basicPage, advancedPage, basicTab, advancedTab, false));
        tabs.addChildren(basicTab, advancedTab);
        root.addChild(tabs);

        // Both pages are filled before they are attached to the root. Only their display flag
        // decides which one the player sees.
        buildBasicPage(basicPage, holder, draft);
        buildAdvancedPage(advancedPage, holder, draft);

        root.addChildren(basicPage, advancedPage);
        // Sets the starting state so exactly one page is displayed when the screen opens, with the
        // Basic tab marked as active.
        selectTab(basicPage, advancedPage, basicTab, advancedTab, true);

        // Wraps the root with the merged ore stylesheet, and the local LSS layers on top of it.
        return ModularUI.of(
            UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))),
            holder.player
        );
    }

    private static void buildBasicPage(
        @NotNull UIElement page,
        @NotNull HeldItemUIMenuType.HeldItemUIHolder holder,
        @NotNull TerrainSmootherItem.Draft[] draft
    ) {
        // Radius is limited to 1 to 48 by the stepper. Each click syncs immediately, so there is
        // no separate save step.
        page.addChild(row("radius", "Radius", stepper(draft[0].radius(), 1, 48, value -> {
            draft[0] = draft[0].withRadius(value);
            sync(holder, draft[0]);
        })));

        // Lists every Kernel constant. A null candidate is labeled with MEAN_3's display name, so
        // the labeler never dereferences null.
        var kernel = selector(
            List.of(TerrainSmootherItem.Kernel.values()),
            draft[0].kernel(),
            value -> Component.literal((value == null ? TerrainSmootherItem.Kernel.MEAN_3 : value).displayName())
        );
        kernel.setOnValueChanged(value -> {
            draft[0] = draft[0].withKernel(value);
            sync(holder, draft[0]);
        });
        page.addChild(row("kernel", "Kernel", kernel));

        // Iterations range from 1 to 4.
        page.addChild(row("iterations", "Iterations", stepper(draft[0].iterations(), 1, 4, value -> {
            draft[0] = draft[0].withIterations(value);
            sync(holder, draft[0]);
        })));

        // The layer list receives the same draft array, so its add, move and remove edits and the
        // steppers above stay on one draft.
        page.addChild(new LayerList(holder, draft));
    }

    private static void buildAdvancedPage(
        @NotNull UIElement page,
        @NotNull HeldItemUIMenuType.HeldItemUIHolder holder,
        @NotNull TerrainSmootherItem.Draft[] draft
    ) {
        // The stepper ranges are 0 to 49 for low and 51 to 100 for high. Any value reached by
        // clicking therefore keeps low below high, although the starting values come unchecked
        // from the draft.
        page.addChild(row("low_percentile", "Low P", stepper(draft[0].lowPercentile(), 0, 49, value -> {
            draft[0] = draft[0].withLowPercentile(value);
            sync(holder, draft[0]);
        })));

        page.addChild(row("high_percentile", "High P", stepper(draft[0].highPercentile(), 51, 100, value -> {
            draft[0] = draft[0].withHighPercentile(value);
            sync(holder, draft[0]);
        })));

        page.addChild(row("percentile_margin", "P Margin", stepper(draft[0].percentileMargin(), 0, 16, value -> {
            draft[0] = draft[0].withPercentileMargin(value);
            sync(holder, draft[0]);
        })));

        page.addChild(row("local_outlier", "Local Gap", stepper(draft[0].localOutlierThreshold(), 0, 16, value -> {
            draft[0] = draft[0].withLocalOutlierThreshold(value);
            sync(holder, draft[0]);
        })));

        // Max step is counted in quarters from 1 to 16. It is shown through formatStep rather than
        // as a plain integer.
        page.addChild(row("max_step", "Max Step", stepper(draft[0].maxStepQuarters(), 1, 16, value -> {
            draft[0] = draft[0].withMaxStepQuarters(value);
            sync(holder, draft[0]);
        }, TerrainSmootherItem::formatStep)));

    }

    /**
     * Uses the plain decimal form of the value as its label.
     */
    private static UIElement stepper(int initial, int min, int max, IntConsumer consumer) {
        return stepper(initial, min, max, consumer, Integer::toString);
    }

    /**
     * Keeps its own counter, seeded once from initial and never re-read from the draft. Each click
     * clamps the counter to the range, relabels it and passes it to the consumer, even when
     * clamping left it unchanged. At 48 with max 48, plus keeps 48 but still sends a sync. The
     * seed itself is not clamped: a starting 60 with max 48 becomes 59 on minus and 48 on plus.
     */
    private static UIElement stepper(int initial, int min, int max, IntConsumer consumer, IntFunction<String> formatter) {
        var value = new int[] { initial };
        var control = rowOnly("terrain_smoother_stepper");
        var label = label(Component.literal(formatter.apply(value[0])), VALUE, Horizontal.CENTER);
        // A fixed 42-wide value label sits between two 20-wide buttons, so the control does not
        // shift as digits change.
        label.layout(layout -> {
            layout.width(42);
            layout.height(ROW_HEIGHT);
        });
        var minus = button("-", 20);
        var plus = button("+", 20);
        minus.setOnClick(event -> {
            value[0] = Math.max(min, value[0] - 1);
            label.setText(Component.literal(formatter.apply(value[0])));
            consumer.accept(value[0]);
        });
        plus.setOnClick(event -> {
            value[0] = Math.min(max, value[0] + 1);
            label.setText(Component.literal(formatter.apply(value[0])));
            consumer.accept(value[0]);
        });
        control.addChildren(minus, label, plus);
        return control;
    }

    // Writes the draft to the held stack locally and mirrors it to the server
    private static void sync(
        @NotNull HeldItemUIMenuType.HeldItemUIHolder holder,
        @NotNull TerrainSmootherItem.Draft draft
    ) {
        // The local write runs first so the stack under the open screen already matches. The
        // payload carries the hand so the server side can find the same stack. toTag() is called
        // separately for each use.
        TerrainSmootherItem.writeDraft(holder.itemStack, draft.toTag());
        PacketDistributor.sendToServer(new ServerboundTerrainSmootherConfigPayload(holder.hand, draft.toTag()));
    }

    /**
     * Shows only the chosen page and prefixes the active tab's text with "> ". The tabs have no
     * other selected styling.
     */
    private static void selectTab(
        @NotNull UIElement basicPage,
        @NotNull UIElement advancedPage,
        @NotNull Button basicTab,
        @NotNull Button advancedTab,
        boolean basic
    ) {
        basicPage.setDisplay(basic);
        advancedPage.setDisplay(!basic);
        basicTab.setText(Component.literal(basic ? "> Basic" : "Basic"));
        advancedTab.setText(Component.literal(basic ? "Advanced" : "> Advanced"));
    }

    /**
     * A fixed-size column with padding 6 and gap 5. The local LSS is attached here, so the
     * smoother classes only apply inside this tree.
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
     * flex 1 gives the page whatever height is left below the title and the tab row.
     */
    private static UIElement page(String id) {
        return new UIElement()
            .setId(id)
            .layout(layout -> {
                layout.widthPercent(100);
                layout.flex(1);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(4);
            });
    }

    /**
     * The name label is fixed at 62 wide and never shrinks. The control is given flex 1 and the
     * row height, overriding whatever width it came with, so every control lines up in one column.
     */
    private static UIElement row(String id, String name, UIElement control) {
        var row = rowOnly("terrain_smoother_" + id);
        var label = label(Component.literal(name), TEXT, Horizontal.LEFT);
        label.layout(layout -> {
            layout.width(62);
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
     * flexShrink 0 keeps each row at ROW_HEIGHT even when the column runs out of space.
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
        var label = label(Component.literal(text), TEXT, Horizontal.LEFT);
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    /**
     * The label does not size itself to its text. Overflowing text uses HOVER_ROLL wrapping inside
     * the fixed box, and text is centered vertically.
     */
    private static Label label(Component text, int color, Horizontal horizontal) {
        var label = new Label();
        label.setText(text);
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .textColor(color)
            .textShadow(false)
            .fontSize(8)
            .textAlignHorizontal(horizontal)
            .textAlignVertical(Vertical.CENTER)
        );
        return label;
    }

    /**
     * Zero padding lets 20-wide single-glyph buttons fit their text.
     */
    private static Button button(String text, float width) {
        var button = new Button();
        button.setText(Component.literal(text));
        button.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
            layout.paddingAll(0);
        });
        return button;
    }

    private static Button tabButton(String text) {
        var button = button(text, 74);
        button.addClass(TAB_CLASS);
        return button;
    }

    /**
     * maxItemCount equals the candidate count, so the dropdown can show every candidate at once.
     * It closes after a pick.
     */
    private static <T> Selector<T> selector(List<T> values, T selected, Function<T, Component> labeler) {
        var selector = new Selector<T>();
        selector.setCandidates(values);
        selector.setCandidateUIProvider(value -> label(labeler.apply(value), TEXT, Horizontal.LEFT));
        selector.setSelected(selected, false);
        selector.selectorStyle(style -> style
            .maxItemCount(values.size())
            .closeAfterSelect(true)
        );
        return selector;
    }

    /**
     * Holds the shared draft array and the holder so row and header buttons can edit, sync and
     * redraw without any state of their own.
     */
    private static final class LayerList extends UIElement {
        private final HeldItemUIMenuType.HeldItemUIHolder holder;
        private final TerrainSmootherItem.Draft[] draft;
        private final ScrollerView list = new ScrollerView();

        private LayerList(HeldItemUIMenuType.HeldItemUIHolder holder, TerrainSmootherItem.Draft[] draft) {
            this.holder = holder;
            this.draft = draft;
            setId("terrain_smoother_layer_list_panel");
            layout(layout -> {
                layout.widthPercent(100);
                layout.flex(1);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(4);
            });
            // The header goes above the scroller. refresh runs at construction so the list shows
            // the draft's layers straight away.
            addChildren(header(), list());
            refresh();
        }

        private UIElement header() {
            var header = rowOnly("terrain_smoother_layer_header");
            var title = label(Component.literal("Quantization layers"), TEXT, Horizontal.LEFT);
            title.layout(layout -> {
                layout.flex(1);
                layout.height(ROW_HEIGHT);
            });
            var add = button("+", 22);
            add.setOnClick(event -> {
                // After appending a layer, refresh rebuilds every row so the new one appears with
                // its index.
                draft[0] = draft[0].addLayer();
                sync(holder, draft[0]);
                refresh();
            });
            header.addChildren(title, add);
            return header;
        }

        private ScrollerView list() {
            list.setId("terrain_smoother_layer_list");
            list.addClass(VALUE_CLASS);
            list.layout(layout -> {
                layout.widthPercent(100);
                layout.flex(1);
            });
            // The inner container grows with its rows (auto height, 2 gap) while the scroller
            // itself takes the remaining page height. The horizontal scrollbar is hidden because
            // rows span the full width.
            list.viewContainer(container -> container.layout(layout -> {
                layout.widthPercent(100);
                layout.heightAuto();
                layout.flexDirection(FlexDirection.COLUMN);
                layout.gapAll(2);
            }));
            list.horizontalScroller(scroller -> scroller.setDisplay(false));
            return list;
        }

        // Rebuilds the list rows from the current draft
        private void refresh() {
            list.clearAllScrollViewChildren();
            if (draft[0].layers().isEmpty()) {
                var empty = label(Component.literal("Integer heights only"), MUTED, Horizontal.LEFT);
                empty.layout(layout -> {
                    layout.widthPercent(100);
                    layout.height(ROW_HEIGHT);
                });
                list.addScrollViewChild(empty);
                return;
            }
            // Each row's callbacks capture their index at build time. This is why every move, add
            // and remove ends with refresh: stale rows would act on the wrong layer.
            for (int i = 0; i < draft[0].layers().size(); i++) {
                list.addScrollViewChild(rowFor(i, draft[0].layers().get(i)));
            }
        }

        private UIElement rowFor(int index, TerrainSmootherItem.LayerDraft layer) {
            var row = rowOnly("terrain_smoother_layer_" + index);
            // The left label depends on both the index and the total layer count, so adding or
            // removing one layer can change the text of every row.
            var fraction = label(
                Component.literal(TerrainSmootherItem.layerDisplayName(index, draft[0].layers().size())),
                TEXT,
                Horizontal.CENTER
            );
            fraction.layout(layout -> {
                layout.width(38);
                layout.height(ROW_HEIGHT);
                layout.flexShrink(0);
            });
            var slot = new ReadOnlyItemSlot(
                stackFor(layer.state()),
                TerrainSmootherItem.describeState(layer.state())
            );
            // Records which layer is being edited, syncs, then closes the screen with
            // setScreen(null). The list is not refreshed because the screen is gone.
            var edit = button("E", 20);
            edit.setOnClick(event -> {
                draft[0] = draft[0].withEditingLayerIndex(index);
                sync(holder, draft[0]);
                Minecraft.getInstance().setScreen(null);
            });
            var up = button("↑", 20);
            // Up is inactive on the first row and down on the last. With three layers, index 0
            // gets no up and index 2 gets no down, so moveLayer is only offered by one step within
            // bounds.
            up.setActive(index > 0);
            up.setOnClick(event -> {
                draft[0] = draft[0].moveLayer(index, -1);
                sync(holder, draft[0]);
                refresh();
            });
            var down = button("↓", 20);
            down.setActive(index < draft[0].layers().size() - 1);
            down.setOnClick(event -> {
                draft[0] = draft[0].moveLayer(index, 1);
                sync(holder, draft[0]);
                refresh();
            });
            var remove = button("x", 20);
            remove.setOnClick(event -> {
                draft[0] = draft[0].removeLayer(index);
                sync(holder, draft[0]);
                refresh();
            });
            row.addChildren(fraction, slot, edit, up, down, remove);
            return row;
        }

        // Falls back to a barrier icon for blocks without an item form
        private static ItemStack stackFor(BlockState state) {
            // An ItemStack made from a block that has no item form is empty, which is the case the
            // fallback catches.
            var stack = new ItemStack(state.getBlock());
            return stack.isEmpty() ? new ItemStack(Blocks.BARRIER) : stack;
        }
    }

    /**
     * A display-only slot that shows a layer's block. Quick-move is refused, it is not marked as a
     * player slot, and the slot overlay is only drawn while it is empty.
     */
    private static final class ReadOnlyItemSlot extends ItemSlot {
        private ReadOnlyItemSlot(@NotNull ItemStack stack, @NotNull String tooltip) {
            setItem(stack, false);
            slotStyle(style -> style
                .slotOverlay(ITEM_SLOT_TEXTURE.copy())
                .showSlotOverlayOnlyEmpty(true)
                .acceptQuickMove(false)
                .isPlayerSlot(false)
            );
            layout(layout -> {
                layout.width(SLOT_SIZE);
                layout.height(SLOT_SIZE);
                layout.paddingAll(1);
                layout.flexShrink(0);
            });
            // A blank description adds no tooltip rather than an empty one.
            if (!tooltip.isBlank()) {
                style(style -> style.tooltips(Component.literal(tooltip)));
            }
        }

        // Swallows clicks so the displayed item cannot be taken or replaced
        @Override
        protected void onMouseDown(UIEvent event) {
            event.hasHandler = true;
            event.stopImmediatePropagation();
        }
    }

    /**
     * A primitive int callback for the steppers, so values pass without boxing.
     */
    private interface IntConsumer {
        void accept(int value);
    }
}
