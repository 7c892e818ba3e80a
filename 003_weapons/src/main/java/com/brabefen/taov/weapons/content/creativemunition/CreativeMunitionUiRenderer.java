/*
 * Builds the held-item GUI for editing a creative munition spec, with category, type, fuze and
 * tracer selectors above a fuze-parameter panel. Every selector callback and parameter edit
 * replaces the spec held in a shared one-element draft array, then sends the whole spec to the
 * server together with the holder's hand. The parameter panel shows the text-field row for the
 * current fuze and then runs a relayout callback that resizes the root and the controls window by
 * one row. Within render, the panel's relayout callback is set before its first refresh, and that
 * refresh runs after all children are attached, so the first layout already matches the initial
 * fuze.
 */
package com.brabefen.taov.weapons.content.creativemunition;

import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.ui.LdLibSelectorUtil;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;
import com.brabefen.taov.weapons.infrastructure.network.ServerboundCreativeMunitionConfigPayload;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static helpers and a nested panel class; the private constructor keeps it from being
 * instantiated.
 */
final class CreativeMunitionUiRenderer {
    /**
     * The root width is fixed, while its height is computed from the row count. Worked width: 224
     * minus 5 root padding on each side leaves 214 for the window, and its own 5 padding on each
     * side leaves 204 for each row.
     */
    private static final float ROOT_WIDTH = 224.0F;

    /**
     * Shared by the header, every selector and parameter row, every label and the height formula
     * in controlsWindowHeight, so changing it resizes all of them together.
     */
    private static final float ROW_HEIGHT = 18.0F;

    /**
     * With the 204 row width, a 58 label and a 4 gap leave 142 for the flex-filling control.
     */
    private static final float LABEL_WIDTH = 58F;

    private static final float ROOT_PADDING = 5.0F;

    private static final float WINDOW_PADDING = 5.0F;

    private static final float GAP = 4.0F;

    private static final int TEXT_COLOR = 2105376;

    private static final int MUTED_COLOR = 5592405;

    private static final int VALUE_COLOR = 1986151;

    private static final int INPUT_TEXT_COLOR = 15267071;

    private static final int INPUT_CURSOR_COLOR = -1;

    /**
     * The default cap on visible dropdown items; styleSelector lowers it to the real item count
     * when there are fewer items.
     */
    private static final int DEFAULT_SELECTOR_MAX_ITEMS = 8;

    private static final int DEFAULT_SELECTOR_SCROLL_HEIGHT = 70;

    /**
     * The fuze dropdown uses a smaller cap and a shorter scroller than the other selectors.
     */
    private static final int FUZE_SELECTOR_MAX_ITEMS = 3;

    private static final int FUZE_SELECTOR_SCROLL_HEIGHT = 54;

    private CreativeMunitionUiRenderer() {
    }

    @NotNull
    static ModularUI render(@NotNull HeldItemUIMenuType.HeldItemUIHolder holder, @NotNull CreativeMunitionSpec initialSpec) {
        // Single-element holder so the callbacks below can replace the current spec
        CreativeMunitionSpec[] draft = new CreativeMunitionSpec[]{initialSpec};
        // Uses the same hasParameters test that the panel's refresh later stores, so the first
        // height agrees with the panel's first layout.
        float controlsHeight = controlsWindowHeight(initialSpec.fuzeType().hasParameters());
        UIElement root = new UIElement().setId("creative_munition_root");
        applyRootLayout(root, controlsHeight);
        TaovWeaponUiStyles.attach(root);

        // The type candidates are limited to the draft's category, and the category callback
        // replaces them whenever the category changes.
        Selector<CreativeMunitionType> typeSelector = typeSelector(draft[0].munitionType(), draft[0].category());
        Selector<CreativeMunitionCategory> categorySelector = categorySelector(draft[0].category());
        UIElement controls = window("creative_munition_controls", controlsHeight);
        FuzeParameterPanel parameterPanel = new FuzeParameterPanel(holder, draft);
        // Reads the panel's visibleParameter flag, which refresh updates before it calls this
        // runnable, so the recomputed height reflects the fuze just applied.
        Runnable relayout = () -> {
            float nextHeight = controlsWindowHeight(parameterPanel.hasVisibleParameter());
            applyRootLayout(root, nextHeight);
            applyWindowLayout(controls, nextHeight);
        };
        // This must be set before the refresh at the end of render; otherwise the panel's default
        // no-op callback runs and the root keeps its initial height.
        parameterPanel.setLayoutChanged(relayout);

        categorySelector.setOnValueChanged(category -> {
            if (category == null) {
                return;
            }
            // Keeps the current type when it already belongs to the chosen category and otherwise
            // falls back to that category's default type. The fuze, tracer and fuze config carry
            // over unchanged.
            CreativeMunitionType type = draft[0].munitionType().category() == category
                ? draft[0].munitionType()
                : CreativeMunitionType.defaultFor(category);
            draft[0] = new CreativeMunitionSpec(category, type, draft[0].fuzeType(), draft[0].tracer(), draft[0].fuzeConfig());
            // The candidates are replaced before the selection is set, so the chosen type is
            // always among the listed candidates.
            typeSelector.setCandidates(CreativeMunitionType.forCategory(category));
            typeSelector.setSelected(type, false);
            send(holder, draft[0]);
        });

        typeSelector.setOnValueChanged(type -> {
            if (type == null) {
                return;
            }
            // The category is taken from the type itself, which keeps the spec's category and type
            // consistent even when the type list spans several categories.
            draft[0] = new CreativeMunitionSpec(type.category(), type, draft[0].fuzeType(), draft[0].tracer(), draft[0].fuzeConfig());
            categorySelector.setSelected(type.category(), false);
            send(holder, draft[0]);
        });

        Selector<CreativeMunitionFuzeType> fuzeSelector = fuzeSelector(draft[0].fuzeType());
        fuzeSelector.setOnValueChanged(fuze -> {
            if (fuze == null) {
                return;
            }
            draft[0] = new CreativeMunitionSpec(draft[0].category(), draft[0].munitionType(), fuze, draft[0].tracer(), draft[0].fuzeConfig());
            // Refreshing with resetText rewrites all three fields from the stored config while the
            // applying flag is set, then updates the panel's visibility and height for the new
            // fuze.
            parameterPanel.refresh(true);
            send(holder, draft[0]);
        });

        Selector<Boolean> tracerSelector = tracerSelector(draft[0].tracer());
        tracerSelector.setOnValueChanged(tracer -> {
            if (tracer == null) {
                return;
            }
            draft[0] = new CreativeMunitionSpec(draft[0].category(), draft[0].munitionType(), draft[0].fuzeType(), tracer, draft[0].fuzeConfig());
            send(holder, draft[0]);
        });

        // The children stack in this order in the column layout. The parameter panel comes last,
        // so growing it extends the window downward.
        controls.addChildren(
            header(),
            row("category", TaovWeapons.UI_TEXT.text("creative_munition.field.category"), categorySelector),
            row("type", TaovWeapons.UI_TEXT.text("creative_munition.field.type"), typeSelector),
            row("fuze", TaovWeapons.UI_TEXT.text("creative_munition.field.fuze"), fuzeSelector),
            row("tracer", TaovWeapons.UI_TEXT.text("creative_munition.field.tracer"), tracerSelector),
            parameterPanel
        );

        root.addChild(controls);
        // This first refresh fills the fields, displays the row for the initial fuze and runs
        // relayout once the tree is complete.
        parameterPanel.refresh(true);
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))), holder.player);
    }

    @NotNull
    private static UIElement header() {
        Label title = label(TaovWeapons.UI_TEXT.text("creative_munition.title"), TEXT_COLOR, Horizontal.LEFT);
        title.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(ROW_HEIGHT);
        });
        return title;
    }

    @NotNull
    private static UIElement row(@NotNull String id, @NotNull Component labelText, @NotNull UIElement control) {
        // Each row is a horizontal flex line with a fixed-width label and a control that takes the
        // remaining width. flexShrink 0 keeps the column from squeezing rows below ROW_HEIGHT.
        UIElement row = new UIElement().setId("creative_munition_" + id + "_row")
            .layout(layout -> {
                layout.widthPercent(100.0F);
                layout.height(ROW_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(GAP);
                layout.flexShrink(0.0F);
            });
        Label label = label(labelText, MUTED_COLOR, Horizontal.LEFT);
        label.layout(layout -> {
            layout.width(LABEL_WIDTH);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        // The control's layout is overridden here, so any padding a selector brings is reset to
        // zero to fit the 18-high row.
        control.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
            layout.paddingAll(0F);
        });
        row.addChildren(label, control);
        return row;
    }

    @NotNull
    private static Selector<CreativeMunitionCategory> categorySelector(@NotNull CreativeMunitionCategory selected) {
        Selector<CreativeMunitionCategory> selector = new Selector<>();
        selector.setCandidates(CreativeMunitionCategory.configurable());
        // The candidate renderer casts the untyped candidate back to the enum and shows its
        // translated name in a value-colored label.
        selector.setCandidateUIProvider(LdLibSelectorUtil.nullableCandidate(candidate -> {
            CreativeMunitionCategory value = (CreativeMunitionCategory) candidate;
            return valueLabel(Component.translatable(value.translationKey()));
        }));
        selector.setSelected(selected, false);
        // The item count passed here is the size of the configurable list, which is the same list
        // the candidates come from.
        styleSelector(selector, CreativeMunitionCategory.configurable().size());
        return selector;
    }

    @NotNull
    private static Selector<CreativeMunitionType> typeSelector(
        @NotNull CreativeMunitionType selected,
        @NotNull CreativeMunitionCategory category
    ) {
        Selector<CreativeMunitionType> selector = new Selector<>();
        selector.setCandidates(CreativeMunitionType.forCategory(category));
        selector.setCandidateUIProvider(LdLibSelectorUtil.nullableCandidate(candidate -> {
            CreativeMunitionType value = (CreativeMunitionType) candidate;
            return valueLabel(Component.translatable(value.translationKey()));
        }));
        selector.setSelected(selected, false);
        // The visible-item cap is computed from the count of all munition types, and styleSelector
        // then limits it to the default maximum.
        styleSelector(selector, CreativeMunitionType.values().length);
        return selector;
    }

    @NotNull
    private static Selector<CreativeMunitionFuzeType> fuzeSelector(@NotNull CreativeMunitionFuzeType selected) {
        Selector<CreativeMunitionFuzeType> selector = new Selector<>();
        selector.setCandidates(List.of(CreativeMunitionFuzeType.values()));
        selector.setCandidateUIProvider(LdLibSelectorUtil.nullableCandidate(candidate -> {
            CreativeMunitionFuzeType value = (CreativeMunitionFuzeType) candidate;
            return valueLabel(Component.translatable(value.translationKey()));
        }));
        selector.setSelected(selected, false);
        styleSelector(selector, CreativeMunitionFuzeType.values().length, FUZE_SELECTOR_MAX_ITEMS, FUZE_SELECTOR_SCROLL_HEIGHT);
        return selector;
    }

    @NotNull
    private static Selector<Boolean> tracerSelector(boolean selected) {
        Selector<Boolean> selector = new Selector<>();
        // Off is listed before on, and the renderer picks a text key by testing
        // Boolean.TRUE.equals on the candidate.
        selector.setCandidates(List.of(false, true));
        selector.setCandidateUIProvider(
            LdLibSelectorUtil.nullableCandidate(candidate -> valueLabel(TaovWeapons.UI_TEXT.text(
                Boolean.TRUE.equals(candidate) ? "creative_munition.option.tracer.on" : "creative_munition.option.tracer.off"
            )))
        );
        selector.setSelected(selected, false);
        styleSelector(selector, 2);
        return selector;
    }

    private static void styleSelector(@NotNull Selector<?> selector, int itemCount) {
        styleSelector(selector, itemCount, DEFAULT_SELECTOR_MAX_ITEMS, DEFAULT_SELECTOR_SCROLL_HEIGHT);
    }

    private static void styleSelector(@NotNull Selector<?> selector, int itemCount, int maxVisibleItems, int scrollerHeight) {
        // The visible item count is clamped to between 1 and maxVisibleItems. For example, the
        // tracer's 2 items with a cap of 8 give 2, the fuze's item count is limited to 3, and a
        // count of 0 still gives 1.
        selector.selectorStyle(style -> style
            .maxItemCount(Math.max(1, Math.min(maxVisibleItems, itemCount)))
            .scrollerViewHeight(scrollerHeight)
            .closeAfterSelect(true)
        );
    }

    @NotNull
    private static Label valueLabel(@NotNull Component text) {
        Label label = label(text, VALUE_COLOR, Horizontal.LEFT);
        label.layout(layout -> {
            // Dropdown entries use a fixed 130 width rather than the flex width given to the row's
            // control.
            layout.width(130.0F);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    @NotNull
    private static Label label(@NotNull Component text, int color, @NotNull Horizontal horizontal) {
        Label label = new Label();
        label.setText(text);
        // Adaptive sizing is turned off so the label keeps its assigned box. Text that does not
        // fit is handled by HOVER_ROLL wrapping instead of by resizing the label.
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1.0F)
            .textColor(color)
            .textShadow(false)
            .fontSize(8.0F)
            .textAlignHorizontal(horizontal)
            .textAlignVertical(Vertical.CENTER)
        );
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    @NotNull
    private static UIElement window(@NotNull String id, float height) {
        UIElement window = new UIElement()
            .setId(id)
            .addClass("__taov_weapon_ui_window__")
            .style(style -> style.overflowVisible(true));
        // The layout is applied through applyWindowLayout so that relayout can later reapply it
        // with a new height.
        applyWindowLayout(window, height);
        return window;
    }

    private static void applyRootLayout(@NotNull UIElement root, float controlsHeight) {
        root.layout(layout -> {
            layout.width(ROOT_WIDTH);
            // The root height is the controls height plus padding on both sides. For example, 5
            // rows give 116 + 10 = 126, and 6 rows give 138 + 10 = 148.
            layout.height(controlsHeight + ROOT_PADDING * 2.0F);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(GAP);
            layout.paddingAll(ROOT_PADDING);
        });
    }

    private static void applyWindowLayout(@NotNull UIElement window, float height) {
        window.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(height);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(GAP);
            layout.paddingAll(WINDOW_PADDING);
            layout.flexShrink(0.0F);
        });
    }

    private static float controlsWindowHeight(boolean showParameterRow) {
        // Header plus four selector rows, and one more when the fuze has a parameter
        int rows = 5 + (showParameterRow ? 1 : 0);
        // Height is rows times row height, plus one gap between each pair of rows, plus the window
        // padding. For example, 5 rows give 90 + 16 + 10 = 116, and 6 rows give 108 + 20 + 10 =
        // 138.
        return rows * ROW_HEIGHT + Math.max(0, rows - 1) * GAP + WINDOW_PADDING * 2.0F;
    }

    private static void send(@NotNull HeldItemUIMenuType.HeldItemUIHolder holder, @NotNull CreativeMunitionSpec spec) {
        // Each change sends the full spec along with the hand that opened the menu, rather than
        // only the field that changed.
        PacketDistributor.sendToServer(new ServerboundCreativeMunitionConfigPayload(holder.hand, spec));
    }

    /**
     * A column that holds one row per parameterized fuze. It reads and replaces the same draft
     * array as render's callbacks and reports height changes through layoutChanged.
     */
    private static final class FuzeParameterPanel extends UIElement {
        private final HeldItemUIMenuType.HeldItemUIHolder holder;

        /**
         * This is the same array instance that render created, so edits made here and selector
         * changes there always build on each other's latest spec.
         */
        private final CreativeMunitionSpec[] draft;

        private final TextField delayedImpactField = parameterField("creative_munition_fuze_delay_input");

        private final TextField timedField = parameterField("creative_munition_fuze_time_input");

        private final TextField proximityField = parameterField("creative_munition_fuze_radius_input");

        private final UIElement delayedImpactRow = parameterRow(
            "delay",
            TaovWeapons.UI_TEXT.text("creative_munition.fuze_param.delay"),
            delayedImpactField,
            TaovWeapons.UI_TEXT.text("creative_munition.unit.ticks")
        );

        private final UIElement timedRow = parameterRow(
            "time",
            TaovWeapons.UI_TEXT.text("creative_munition.fuze_param.time"),
            timedField,
            TaovWeapons.UI_TEXT.text("creative_munition.unit.ticks")
        );

        private final UIElement proximityRow = parameterRow(
            "radius",
            TaovWeapons.UI_TEXT.text("creative_munition.fuze_param.radius"),
            proximityField,
            TaovWeapons.UI_TEXT.text("creative_munition.unit.blocks")
        );

        /**
         * Stays a no-op until render installs the relayout callback.
         */
        private Runnable layoutChanged = () -> {
        };

        // Set while fields are filled programmatically so the text responders ignore those changes
        private boolean applying;

        /**
         * Cached from the fuze's hasParameters in refresh and read by render's relayout callback.
         */
        private boolean visibleParameter;

        private FuzeParameterPanel(@NotNull HeldItemUIMenuType.HeldItemUIHolder holder, @NotNull CreativeMunitionSpec[] draft) {
            this.holder = holder;
            this.draft = draft;
            setId("creative_munition_fuze_parameter_container");
            layout(layout -> {
                layout.widthPercent(100.0F);
                // The panel starts at zero height, and refresh later gives it ROW_HEIGHT when the
                // fuze has parameters.
                layout.height(0);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.flexShrink(0.0F);
            });
            style(style -> style.overflowVisible(false));

            // Responders are attached before any text is set, which is why refresh needs the
            // applying guard to stop its own text updates from sending packets.
            delayedImpactField.setTextResponder(this::updateDelayedImpactTicks);
            timedField.setTextResponder(this::updateTimedTicks);
            proximityField.setTextResponder(this::updateProximityRadius);
            addChildren(delayedImpactRow, timedRow, proximityRow);
        }

        private void setLayoutChanged(@NotNull Runnable layoutChanged) {
            this.layoutChanged = layoutChanged;
        }

        private boolean hasVisibleParameter() {
            return visibleParameter;
        }

        private void refresh(boolean resetText) {
            CreativeMunitionFuzeType fuze = draft[0].fuzeType();
            visibleParameter = fuze.hasParameters();
            setDisplay(visibleParameter);
            // The panel's height of ROW_HEIGHT or 0 matches the extra row that
            // controlsWindowHeight adds or removes, so the window and the panel change size
            // together.
            layout(layout -> {
                layout.widthPercent(100.0F);
                layout.height(visibleParameter ? ROW_HEIGHT : 0.0F);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.flexShrink(0.0F);
            });
            // Each row is displayed only when its fuze is the current one, so at most one
            // parameter row is visible at a time.
            delayedImpactRow.setDisplay(fuze == CreativeMunitionFuzeType.DELAYED_IMPACT);
            timedRow.setDisplay(fuze == CreativeMunitionFuzeType.TIMED);
            proximityRow.setDisplay(fuze == CreativeMunitionFuzeType.PROXIMITY);
            // All three fields are filled from the config, not only the visible one, so switching
            // fuzes shows each one's stored value.
            if (resetText) {
                applying = true;
                CreativeMunitionFuzeConfig config = draft[0].fuzeConfig();
                delayedImpactField.setText(Integer.toString(config.delayedImpactTicks()));
                timedField.setText(Integer.toString(config.timedTicks()));
                proximityField.setText(formatRadius(config.proximityRadius()));
                applying = false;
            }
            // Runs on every refresh, even when visibility did not change, so the root and window
            // heights are always recomputed.
            layoutChanged.run();
        }

        private void updateDelayedImpactTicks(String value) {
            // Text changes are ignored while refresh is filling the fields, or when this field
            // does not belong to the current fuze.
            if (applying || draft[0].fuzeType() != CreativeMunitionFuzeType.DELAYED_IMPACT) {
                return;
            }
            // Text that does not parse, such as an empty field or a lone "-", leaves the spec
            // unchanged and sends nothing, so the last valid value stays in effect.
            Integer ticks = parseTicks(value);
            if (ticks == null) {
                return;
            }
            updateConfig(draft[0].fuzeConfig().withDelayedImpactTicks(ticks));
        }

        private void updateTimedTicks(String value) {
            if (applying || draft[0].fuzeType() != CreativeMunitionFuzeType.TIMED) {
                return;
            }
            Integer ticks = parseTicks(value);
            if (ticks == null) {
                return;
            }
            updateConfig(draft[0].fuzeConfig().withTimedTicks(ticks));
        }

        private void updateProximityRadius(String value) {
            if (applying || draft[0].fuzeType() != CreativeMunitionFuzeType.PROXIMITY) {
                return;
            }
            Double radius = parseDouble(value);
            if (radius == null) {
                return;
            }
            updateConfig(draft[0].fuzeConfig().withProximityRadius(radius));
        }

        /**
         * Rebuilds the spec with only the fuze config swapped. Because it is called on every
         * parseable edit, typing "120" sends specs for 1, 12 and 120 in turn.
         */
        private void updateConfig(@NotNull CreativeMunitionFuzeConfig config) {
            draft[0] = new CreativeMunitionSpec(
                draft[0].category(),
                draft[0].munitionType(),
                draft[0].fuzeType(),
                draft[0].tracer(),
                config
            );
            send(holder, draft[0]);
        }

        @NotNull
        private static UIElement parameterRow(
            @NotNull String id,
            @NotNull Component labelText,
            @NotNull TextField field,
            @NotNull Component unitText
        ) {
            UIElement row = new UIElement().setId("creative_munition_fuze_param_" + id + "_row")
                .layout(layout -> {
                    layout.widthPercent(100.0F);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(GAP);
                    layout.flexShrink(0.0F);
                });

            Label label = CreativeMunitionUiRenderer.label(labelText, MUTED_COLOR, Horizontal.LEFT);
            label.layout(layout -> {
                layout.width(LABEL_WIDTH);
                layout.height(ROW_HEIGHT);
                layout.flexShrink(0.0F);
            });
            // The field gets small inner padding, unlike selectors, whose padding row() resets to
            // zero.
            field.layout(layout -> {
                layout.flex(1.0F);
                layout.height(ROW_HEIGHT);
                layout.paddingHorizontal(2.0F);
                layout.paddingVertical(1.0F);
            });
            Label unit = CreativeMunitionUiRenderer.label(unitText, MUTED_COLOR, Horizontal.RIGHT);
            unit.layout(layout -> {
                // The fixed 34-wide unit label on the right leaves 204 − 58 − 34 − 2×4 = 104 for
                // the field.
                layout.width(34.0F);
                layout.height(ROW_HEIGHT);
                layout.flexShrink(0.0F);
            });
            row.addChildren(label, field, unit);
            return row;
        }

        @NotNull
        private static TextField parameterField(@NotNull String id) {
            TextField field = new TextField();
            field.setId(id);
            field.textFieldStyle(style -> style
                .textColor(INPUT_TEXT_COLOR)
                .cursorColor(INPUT_CURSOR_COLOR)
                .textShadow(false)
                .fontSize(8.0F)
            );
            return field;
        }

        /**
         * Tick text is parsed as a double and rounded, so "2.5" gives 3 and "2.4" gives 2.
         */
        private static Integer parseTicks(String value) {
            Double parsed = parseDouble(value);
            return parsed == null ? null : (int) Math.round(parsed);
        }

        private static Double parseDouble(String value) {
            try {
                // A null value is treated as empty, so null, blank and other non-numeric text all
                // end in NumberFormatException and return null. Surrounding whitespace is trimmed
                // first.
                return Double.parseDouble(value == null ? "" : value.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        @NotNull
        private static String formatRadius(double value) {
            // Locale.ROOT keeps a dot as the decimal separator, which parseDouble reads back.
            // Values are shown with one decimal, so 4 becomes "4.0" and 3.14 becomes "3.1".
            return String.format(Locale.ROOT, "%.1f", value);
        }
    }
}
