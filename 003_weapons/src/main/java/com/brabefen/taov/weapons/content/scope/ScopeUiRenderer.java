/*
 * Builds the configuration window for a scope block entity: a title, a row of three tab buttons
 * and three pages, each page a column of rows bound to the entity's state keys. Each editable row
 * reads its starting value from the entity and sends edits through LdLibCommandBridge with a
 * matching command key. The device name, render style, ballistic profile and offset rows also
 * register state listeners in a UiSubscriptionBag attached to the root, so those widgets follow
 * synced values. Tab clicks call select, which shows the page at the clicked index and marks the
 * tab at the same index.
 */
package com.brabefen.taov.weapons.content.scope;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ProgressBar;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.scope.ballistics.ScopeBallisticProfiles;
import com.brabefen.taov.weapons.content.ui.LdLibSelectorUtil;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

final class ScopeUiRenderer {

    private static final float WIDTH = 242.0F;
    private static final float ROW_HEIGHT = 18.0F;
    /**
     * TEXT_COLOR is used for the title and tabs, MUTED_COLOR for field names, and VALUE_COLOR for
     * shown values and selector options.
     */
    private static final int TEXT_COLOR = 0x202020;
    private static final int MUTED_COLOR = 0x555555;
    private static final int VALUE_COLOR = 0x1E4E67;

    private ScopeUiRenderer() {}

    /**
     * Every row below is built against the same block entity and player, so all commands sent from
     * this window target that entity on behalf of that player.
     */
    static @NotNull ModularUI render(@NotNull ScopeBlockEntity blockEntity, @NotNull Player player) {
        UIElement root = new UIElement()
                .setId("scope_root")
                .addClass("__taov_weapon_ui_window__")
                .layout(layout -> {
                    layout.width(WIDTH);
                    layout.height(178.0F);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(4.0F);
                    layout.paddingAll(5.0F);
                });
        TaovWeaponUiStyles.attach(root);
        // Rows that follow synced state add their listeners to this one bag, which is tied to the
        // root element rather than to each row.
        UiSubscriptionBag subscriptions = UiSubscriptionBag.attachTo(root);

        UIElement renderPage = page("render").addChildren(
                deviceNameRow(blockEntity, player, subscriptions),
                booleanRow(blockEntity, player, "\u9690\u85cf", ScopeBlockEntity.HIDDEN, ScopeBlockEntity.SET_HIDDEN),
                renderStyleRow(blockEntity, player, subscriptions),
                offsetRow(blockEntity, player, subscriptions, "horizontal", TaovWeapons.UI_TEXT.text("scope.field.horizontal"), ScopeBlockEntity.HORIZONTAL_OFFSET, ScopeBlockEntity.SET_HORIZONTAL_OFFSET),
                offsetRow(blockEntity, player, subscriptions, "vertical", TaovWeapons.UI_TEXT.text("scope.field.vertical"), ScopeBlockEntity.VERTICAL_OFFSET, ScopeBlockEntity.SET_VERTICAL_OFFSET),
                offsetRow(blockEntity, player, subscriptions, "forward", TaovWeapons.UI_TEXT.text("scope.field.forward"), ScopeBlockEntity.FORWARD_OFFSET, ScopeBlockEntity.SET_FORWARD_OFFSET)
        );

        UIElement dropPage = page("drop").addChildren(
                booleanRow(blockEntity, player, "下坠 HUD", ScopeBlockEntity.DROP_HUD_ENABLED, ScopeBlockEntity.SET_DROP_HUD_ENABLED),
                ballisticProfileRow(blockEntity, player, subscriptions),
                numberRow(blockEntity, player, "初速度 (block/s)", ScopeBlockEntity.MUZZLE_SPEED, ScopeBlockEntity.SET_MUZZLE_SPEED),
                numberRow(blockEntity, player, "阻力 (/tick)", ScopeBlockEntity.DRAG_PER_TICK, ScopeBlockEntity.SET_DRAG_PER_TICK),
                numberRow(blockEntity, player, "重力 (block/tick²)", ScopeBlockEntity.GRAVITY_PER_TICK_SQUARED, ScopeBlockEntity.SET_GRAVITY_PER_TICK_SQUARED),
                numberRow(blockEntity, player, "最大飞行时间 (s)", ScopeBlockEntity.MAX_FLIGHT_SECONDS, ScopeBlockEntity.SET_MAX_FLIGHT_SECONDS)
        );

        UIElement leadPage = page("lead").addChildren(
                booleanRow(blockEntity, player, "提前量 HUD", ScopeBlockEntity.LEAD_HUD_ENABLED, ScopeBlockEntity.SET_LEAD_HUD_ENABLED),
                numberRow(blockEntity, player, "搜索半角 (deg)", ScopeBlockEntity.LEAD_CONE_DEGREES, ScopeBlockEntity.SET_LEAD_CONE_DEGREES),
                integerRow(blockEntity, player, "最大外推时间 (tick)", ScopeBlockEntity.LEAD_MAX_EXTRAPOLATION_TICKS, ScopeBlockEntity.SET_LEAD_MAX_EXTRAPOLATION_TICKS)
        );

        // The pages and tabs arrays are index-aligned: select shows pages[i] together with
        // tabs[i], so any new page needs a tab at the same index.
        UIElement[] pages = new UIElement[]{renderPage, dropPage, leadPage};
        Button[] tabs = new Button[]{tab("渲染"), tab("下坠"), tab("提前量")};
        for (int index = 0; index < tabs.length; index++) {
            // The loop index is copied into an effectively final local so that each click lambda
            // captures its own page number.
            int selected = index;
            tabs[index].setOnClick(event -> select(selected, tabs, pages));
        }
        UIElement tabRow = row("scope_tabs").addChildren(tabs);
        // All three pages are added to the root. The visible one is decided only by select.
        root.addChildren(title(), tabRow, renderPage, dropPage, leadPage);
        // This opens the window on the first page, with the other two hidden and the first tab
        // marked.
        select(0, tabs, pages);
        // The root is wrapped with the merged stylesheet fetched from StylesheetManager, and the
        // window is bound to the player.
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))), player);
    }

    /**
     * Each page has flex 1, so it takes the height left in the fixed 178-high root after the title
     * and tab rows.
     */
    private static UIElement page(String id) {
        return new UIElement()
                .setId("scope_page_" + id)
                .layout(layout -> {
                    layout.widthPercent(100.0F);
                    layout.flex(1.0F);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(3.0F);
                });
    }

    private static Button tab(String text) {
        Button button = new Button();
        button.setText(Component.literal(text));
        button.textStyle(style -> style.textColor(TEXT_COLOR).textShadow(false).fontSize(8.0F));
        button.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        return button;
    }

    /**
     * The loop runs over pages.length and reads tabs at the same index, so tabs must be at least
     * as long as pages. An out-of-range selected value leaves every page hidden and every tab
     * unmarked.
     */
    private static void select(int selected, Button[] tabs, UIElement[] pages) {
        for (int index = 0; index < pages.length; index++) {
            boolean active = selected == index;
            pages[index].setVisible(active);
            pages[index].setDisplay(active);
            TaovWeaponUiStyles.setSelected(tabs[index], active);
        }
    }

    private static UIElement booleanRow(
            ScopeBlockEntity scope,
            Player player,
            String name,
            StateKey<Boolean> key,
            CommandKey<Boolean> command
    ) {
        // Row ids come from the state key's path, so each boolean row gets a distinct id.
        UIElement row = row("scope_bool_" + key.id().getPath());
        // The text is rebuilt from live state on every screen tick, so the ON/OFF label follows
        // synced changes without any subscription.
        Button button = new Button() {
            @Override
            public void screenTick() {
                super.screenTick();
                setText(Component.literal(name + ": " + (scope.getState(key) ? "ON" : "OFF")));
            }
        };
        // A click sends the negation of the state as it reads at click time. The label changes
        // only once the entity's state changes.
        button.setOnClick(event -> LdLibCommandBridge.invoke(scope, player, command, !scope.getState(key)));
        button.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        row.addChild(button);
        return row;
    }

    private static UIElement renderStyleRow(
            ScopeBlockEntity scope,
            Player player,
            UiSubscriptionBag subscriptions
    ) {
        // Candidates are style ids in string form, the same form that is compared against the
        // RENDER_STYLE state value.
        var candidates = ScopeRenderStyles.values().stream()
                .map(style -> style.id().toString())
                .toList();
        // The display function maps an id to its style's display name and falls back to the raw id
        // if no style matches. The bind step listens on RENDER_STYLE and moves the selector to
        // each value that arrives.
        return selectorRow(
                "scope_style",
                "渲染风格",
                candidates,
                scope.getState(ScopeBlockEntity.RENDER_STYLE),
                value -> ScopeRenderStyles.values().stream()
                        .filter(style -> style.id().toString().equals(value))
                        .findFirst()
                        .map(ScopeRenderStyles.Style::displayName)
                        .orElse(value),
                value -> LdLibCommandBridge.invoke(scope, player, ScopeBlockEntity.SET_RENDER_STYLE, value),
                selector -> subscriptions.add(scope.state().listen(
                        ScopeBlockEntity.RENDER_STYLE,
                        value -> selector.setSelected(value, false),
                        true
                ))
        );
    }

    private static UIElement ballisticProfileRow(
            ScopeBlockEntity scope,
            Player player,
            UiSubscriptionBag subscriptions
    ) {
        // Candidates are each profile's toString. The displayed text drops everything up to and
        // including the first colon.
        var candidates = ScopeBallisticProfiles.values().stream()
                .map(Object::toString)
                .toList();
        return selectorRow(
                "scope_ballistic_profile",
                "弹道类型",
                candidates,
                scope.getState(ScopeBlockEntity.BALLISTIC_PROFILE),
                value -> {
                    // For example, "mod:heavy" displays as "heavy". A value without a colon is
                    // shown unchanged.
                    int separator = value.indexOf(':');
                    return separator >= 0
                            ? value.substring(separator + 1)
                            : value;
                },
                value -> LdLibCommandBridge.invoke(scope, player, ScopeBlockEntity.SET_BALLISTIC_PROFILE, value),
                selector -> subscriptions.add(scope.state().listen(
                        ScopeBlockEntity.BALLISTIC_PROFILE,
                        value -> selector.setSelected(value, false),
                        true
                ))
        );
    }

    /**
     * This is a shared layout: an 88-wide name label, then a selector that fills the rest of the
     * row. The caller supplies the candidates, the display text, the change handler and any state
     * binding.
     */
    private static UIElement selectorRow(
            String id,
            String name,
            List<String> candidates,
            String current,
            Function<String, String> display,
            Consumer<String> change,
            Consumer<Selector<String>> bind
    ) {
        UIElement row = row(id);
        Label label = label(Component.literal(name), MUTED_COLOR, Horizontal.LEFT);
        label.layout(layout -> layout.width(88.0F));
        Selector<String> selector = new Selector<>();
        selector.setCandidates(candidates);
        // Each option is drawn as a 130-wide label holding the display text of its candidate
        // value.
        selector.setCandidateUIProvider(LdLibSelectorUtil.nullableCandidate(value -> {
            Label option = label(Component.literal(display.apply(value)), VALUE_COLOR, Horizontal.LEFT);
            option.layout(layout -> {
                layout.width(130.0F);
                layout.height(ROW_HEIGHT);
            });
            return option;
        }));
        // The selector falls back to the first candidate when the current state is not in the
        // list. List.getFirst throws NoSuchElementException when candidates is empty.
        selector.setSelected(candidates.contains(current) ? current : candidates.getFirst(), false);
        selector.setOnValueChanged(value -> {
            // A null selection sends nothing, so clearing the selector never writes an empty
            // value.
            if (value != null) {
                change.accept(value);
            }
        });
        // The dropdown shows between 1 and 8 items. For example, 3 candidates show 3, and 12
        // candidates show 8 with scrolling.
        selector.selectorStyle(style -> style
                .maxItemCount(Math.max(1, Math.min(8, candidates.size())))
                .scrollerViewHeight(96.0F)
                .closeAfterSelect(true));
        selector.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        // Binding runs after the candidates and the initial selection are set, so any early
        // setSelected from a listener acts on a configured selector.
        bind.accept(selector);
        row.addChildren(label, selector);
        return row;
    }

    /**
     * This row has no state listener: the field starts from the value at build time and afterward
     * shows only what is typed.
     */
    private static UIElement numberRow(
            ScopeBlockEntity scope,
            Player player,
            String name,
            StateKey<Double> key,
            CommandKey<Double> command
    ) {
        UIElement row = row("scope_number_" + key.id().getPath());
        Label label = label(Component.literal(name), MUTED_COLOR, Horizontal.LEFT);
        label.layout(layout -> layout.width(112.0F));
        TextField field = new TextField();
        // Locale.ROOT makes the decimal separator '.', which matches what Double.parseDouble
        // accepts when the text is read back.
        field.setText(String.format(Locale.ROOT, "%.4f", scope.getState(key)));
        // Each text the responder receives is trimmed and sent if it parses. Null becomes the
        // empty string, which fails to parse and is dropped.
        field.setTextResponder(value -> {
            try {
                LdLibCommandBridge.invoke(scope, player, command, Double.parseDouble(value == null ? "" : value.trim()));
            } catch (NumberFormatException ignored) {
                // Unparsable input is not sent.
            }
        });
        field.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(label, field);
        return row;
    }

    /**
     * This works like numberRow but uses Integer.parseInt, so text such as "1.5" or numbers
     * outside the int range are dropped rather than sent.
     */
    private static UIElement integerRow(
            ScopeBlockEntity scope,
            Player player,
            String name,
            StateKey<Integer> key,
            CommandKey<Integer> command
    ) {
        UIElement row = row("scope_integer_" + key.id().getPath());
        Label label = label(Component.literal(name), MUTED_COLOR, Horizontal.LEFT);
        label.layout(layout -> layout.width(112.0F));
        TextField field = new TextField();
        field.setText(Integer.toString(scope.getState(key)));
        field.setTextResponder(value -> {
            try {
                LdLibCommandBridge.invoke(scope, player, command, Integer.parseInt(value == null ? "" : value.trim()));
            } catch (NumberFormatException ignored) {
                // Unparsable input is not sent.
            }
        });
        field.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(label, field);
        return row;
    }

    /**
     * Shows the provider's model position as comma-separated coordinates, followed by a separator
     * and the direction's serialized name. The text is refreshed by a listener on PROVIDER.
     */
    private static UIElement providerRow(ScopeBlockEntity blockEntity, UiSubscriptionBag subscriptions) {
        UIElement row = row("scope_provider");
        Label name = label(TaovWeapons.UI_TEXT.text("scope.field.provider"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        Label value = label(Component.empty(), VALUE_COLOR, Horizontal.LEFT);
        value.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        subscriptions.add(blockEntity.state().listen(ScopeBlockEntity.PROVIDER, provider -> value.setText(Component.literal(String.format(
                Locale.ROOT,
                "%d, %d, %d \u00b7 %s",
                provider.modelPos().getX(),
                provider.modelPos().getY(),
                provider.modelPos().getZ(),
                provider.direction().getSerializedName()
        ))), true));
        row.addChildren(name, value);
        return row;
    }

    private static UIElement title() {
        UIElement row = row("scope_title");
        Label title = label(TaovWeapons.UI_TEXT.text("scope.title"), TEXT_COLOR, Horizontal.LEFT);
        title.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
        });
        row.addChild(title);
        return row;
    }

    /**
     * The name field sends trimmed, non-blank edits as SET_DEVICE_NAME. It takes synced names back
     * in only while it is not focused.
     */
    private static UIElement deviceNameRow(
            ScopeBlockEntity blockEntity,
            Player player,
            UiSubscriptionBag subscriptions
    ) {
        UIElement row = row("scope_device_name");
        Label name = label(TaovWeapons.UI_TEXT.text("scope.field.name"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        TextField field = new TextField();
        field.setText(blockEntity.deviceName());
        field.layout(layout -> {
            layout.flex(1.0F);
            layout.height(ROW_HEIGHT);
            layout.minWidth(90.0F);
        });
        // These are single-element arrays so the responder and listener lambdas can share and
        // change them. applying blocks echoes, and lastSent removes duplicates.
        boolean[] applying = {false};
        String[] lastSent = {blockEntity.deviceName()};
        field.setTextResponder(value -> {
            // This is set only while the listener below writes synced text into the field, so that
            // text is not sent back as an edit.
            if (applying[0]) return;
            String next = value == null ? "" : value.trim();
            // For example, if "Alpha" was last sent or synced, typing "Alpha " trims to "Alpha"
            // and sends nothing. A name made only of spaces is never sent.
            if (next.isBlank() || next.equals(lastSent[0])) return;
            lastSent[0] = next;
            LdLibCommandBridge.invoke(blockEntity, player, OnPhysicsBodyBlockEntity.SET_DEVICE_NAME, next);
        });
        subscriptions.add(blockEntity.state().listen(OnPhysicsBodyBlockEntity.DEVICE_NAME, value -> {
            // Left alone while focused, so a name synced back mid-typing can't overwrite
            // newer input.
            if (field.isFocused()) return;
            applying[0] = true;
            field.setText(value);
            applying[0] = false;
            // Recording the synced name means that typing the same name again does not resend it.
            lastSent[0] = value;
        }, true));
        row.addChildren(name, field);
        return row;
    }

    /**
     * The layout is a fixed 55-wide name, a flexible slider and a fixed 38-wide right-aligned
     * value label. The slider's acceptState keeps the label in step with synced state.
     */
    private static UIElement offsetRow(
            ScopeBlockEntity blockEntity,
            Player player,
            UiSubscriptionBag subscriptions,
            String suffix,
            Component name,
            StateKey<Double> key,
            CommandKey<Double> command
    ) {
        UIElement row = row("scope_" + suffix);
        Label nameLabel = label(name, MUTED_COLOR, Horizontal.LEFT);
        nameLabel.layout(layout -> {
            layout.width(55.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        Label value = label(Component.empty(), VALUE_COLOR, Horizontal.RIGHT);
        value.layout(layout -> {
            layout.width(38.0F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0.0F);
        });
        OffsetSlider slider = new OffsetSlider(blockEntity, player, command, value);
        // Every synced value for this key is snapped and shown through acceptState. The listener
        // does not send anything back.
        subscriptions.add(blockEntity.state().listen(
                key,
                slider::acceptState,
                true
        ));
        row.addChildren(nameLabel, slider, value);
        return row;
    }

    /**
     * Rows have a fixed ROW_HEIGHT and flexShrink 0, so they keep their height instead of being
     * squeezed inside the fixed-height window.
     */
    private static UIElement row(String id) {
        return new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.widthPercent(100.0F);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(4.0F);
                    layout.flexShrink(0.0F);
                });
    }

    /**
     * Labels are fixed-size, with no adaptive width or height, so long text overflows according to
     * the wrap mode instead of resizing the row.
     */
    private static Label label(Component text, int color, Horizontal align) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .textColor(color)
                .textShadow(false)
                .fontSize(8.0F)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER));
        return label;
    }

    /**
     * Slider-like widget that writes speculatively for responsive interaction while the
     * {@code StateKey} subscription remains the authoritative reconciliation path.
     */
    private static final class OffsetSlider extends ProgressBar {
        private final ScopeBlockEntity blockEntity;
        private final Player player;
        private final CommandKey<Double> command;
        private final Label valueLabel;
        /**
         * This is the last snapped value shown. applyMouse compares against it to skip repeated
         * sends while the cursor stays within one step.
         */
        private double value;

        private OffsetSlider(
                ScopeBlockEntity blockEntity,
                Player player,
                CommandKey<Double> command,
                Label valueLabel
        ) {
            this.blockEntity = blockEntity;
            this.player = player;
            this.command = command;
            this.valueLabel = valueLabel;
            // The bar's range matches the span that applyMouse maps to, so setProgress can take
            // offset values directly.
            setRange(-1.5F, 1.5F);
            // The progress bar's own label is hidden. The separate valueLabel shows the number
            // instead.
            label(label -> label.setDisplay(false));
            layout(layout -> {
                layout.flex(1.0F);
                layout.height(12.0F);
                // Keep the slider wide in the fixed-size UI window.
                layout.minWidth(70.0F);
            });
            // Only button 0 reacts. It sets the value at the click position and starts a drag, so
            // later dragSourceUpdate events keep tracking the cursor.
            addEventListener("mouseDown", event -> {
                if (event.button != 0) return;
                applyMouse(event.x);
                startDrag(null, null);
                // The event is marked handled and stopped, so parent elements do not also handle
                // the click or drag.
                event.hasHandler = true;
                event.stopPropagation();
            });
            addEventListener("dragSourceUpdate", event -> {
                applyMouse(event.x);
                event.hasHandler = true;
                event.stopPropagation();
            });
        }

        /**
         * The value is snapped, the bar is set and the label is formatted to two decimals. Nothing
         * is sent, so synced state can pass through here without echoing.
         */
        private void acceptState(double next) {
            value = snap(next);
            setProgress((float) value);
            valueLabel.setText(Component.literal(String.format(Locale.ROOT, "%.2f", value)));
        }

        private void applyMouse(float mouseX) {
            // This is the cursor's fraction across the bar, clamped to 0–1. The width is floored
            // at 1 so the division stays finite before layout. For example, 75 px into a 100-wide
            // bar gives 0.75, which maps to -1.5 + 2.25 = 0.75.
            double ratio = Math.max(0.0D, Math.min(1.0D, (mouseX - getPositionX()) / Math.max(1.0F, getSizeWidth())));
            double next = snap(-1.5D + ratio * 3.0D);
            if (Double.compare(next, value) == 0) return;
            acceptState(next);
            // The local display is updated before the command is sent, so the slider responds
            // right away while the state listener later reconciles the value.
            LdLibCommandBridge.invoke(blockEntity, player, command, next);
        }

        /**
         * The value is clamped to the entity's offset bounds and then rounded to the nearest
         * multiple of OFFSET_STEP. For example, with a step of 0.05, 0.737 becomes round(14.74) =
         * 15 steps, which is 0.75.
         */
        private static double snap(double value) {
            double clamped = Math.max(ScopeBlockEntity.OFFSET_MIN, Math.min(ScopeBlockEntity.OFFSET_MAX, value));
            return Math.round(clamped / ScopeBlockEntity.OFFSET_STEP) * ScopeBlockEntity.OFFSET_STEP;
        }
    }
}
