/*
 * Builds the client-side menu for a held seat linker item and sends each edit to the server as a
 * config payload. render lays out two tabbed pages: one holds a seat tag selector; the other holds
 * seat view step buttons, origin offset steppers, a camera radius stepper, a fallback direction
 * selector and an apply button. The editable values live in single-element arrays that render
 * creates and every callback captures, so a change made through one control shows up in the
 * payloads later controls send. Every control sends the whole current state with apply set to
 * false, and only the apply button sends it with apply set to true.
 */
package com.brabefen.taov.arcade.content.mount.ui;

import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType.HeldItemUIHolder;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibPresetFactory;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.content.mount.ArcadeSeatLinkerItem;
import com.brabefen.taov.arcade.content.mount.SeatTagRegistry;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundSeatLinkerConfigPayload;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public final class SeatLinkerUiRenderer {
    /**
     * White text for the bold field labels on the left of each row; VALUE_COLOR is the darker text
     * used inside selectors and steppers.
     */
    private static final int LABEL_COLOR = 0xFFFFFF;
    private static final int VALUE_COLOR = 0x3D4966;

    /**
     * Never instantiated; the class exposes only static builders.
     */
    private SeatLinkerUiRenderer() {
    }

    /**
     * Creates the whole element tree once from the config and draft, wires every callback to the
     * shared arrays, and returns a ModularUI bound to holder.player using the MC stylesheet. The
     * draft's positions are read only here, so the step summaries show what was known when the
     * menu opened.
     */
    public static @NotNull ModularUI render(
        @NotNull HeldItemUIHolder holder,
        @NotNull ArcadeSeatLinkerItem.LinkerConfig config,
        @NotNull ArcadeSeatLinkerItem.SeatViewDraft draft
    ) {
        // Single-element arrays hold the editable state shared by the UI callbacks
        var draftSeatTag = new ArcadeTag[] { SeatTagRegistry.sanitize(config.selectedSeatTag()) };
        // The starting mode also picks the page that opens first, because addTabs shows the view
        // page only when this is SEAT_VIEW_BIND.
        var mode = new ArcadeSeatLinkerItem.LinkerMode[] { config.mode() };
        var editStep = new ArcadeSeatLinkerItem.SeatViewEditStep[] { config.editStep() };
        var offsetX = new double[] { config.originOffsetX() };
        var offsetY = new double[] { config.originOffsetY() };
        var offsetZ = new double[] { config.originOffsetZ() };
        var radius = new double[] { config.cameraRadius() };
        var fallbackDirection = new Direction[] { config.fallbackDirection() };
        // One map is handed to every preset page, group and tab factory call here, so all of those
        // elements are gathered in one insertion-ordered lookup.
        var registry = new LinkedHashMap<String, UIElement>();

        var root = LdLibPresetFactory.root().setId("seat_linker_root");
        var header = LdLibPresetFactory.tabHeader().setId("seat_linker_header");
        var background = LdLibPresetFactory.background().setId("seat_linker_background");
        var content = LdLibPresetFactory.contentArea().setId("seat_linker_content");
        var seatBindPage = LdLibPresetFactory.page("seat_linker_seat_bind_page", registry);
        var seatViewPage = LdLibPresetFactory.page("seat_linker_seat_view_page", registry);
        var seatBindGroup = LdLibPresetFactory.group(
            "seat_linker_seat_bind_group",
            TaovArcade.UI_TEXT.text("seat_linker.group.seat_bind"),
            registry
        );
        var seatViewGroup = LdLibPresetFactory.group(
            "seat_linker_seat_view_group",
            TaovArcade.UI_TEXT.text("seat_linker.group.seat_view"),
            registry
        );

        var seatTag = seatTagSelector(draftSeatTag[0]);
        // Picking a tag sanitizes it and switches the mode to SEAT_BIND before sending, so the
        // payload pairs the new tag with bind mode even if the view tab was used earlier.
        seatTag.setOnValueChanged(value -> {
            draftSeatTag[0] = SeatTagRegistry.sanitize(value);
            mode[0] = ArcadeSeatLinkerItem.LinkerMode.SEAT_BIND;
            sendConfig(holder, draftSeatTag[0], mode[0], editStep[0], offsetX[0], offsetY[0], offsetZ[0], radius[0], fallbackDirection[0], false);
        });
        seatBindGroup.addChild(row(
            "seat_tag",
            TaovArcade.UI_TEXT.text("seat_linker.field.seat_tag"),
            seatTag
        ));

        // Each step row shows its summary or "-" when the draft has no value; the marker summary
        // joins the dimension and the short position with a space.
        seatViewGroup.addChild(stepRow(holder, "marker", ArcadeSeatLinkerItem.SeatViewEditStep.MARKER, draft.marker().map(marker -> marker.dimension() + " " + marker.markerPos().toShortString()).orElse("-"), draftSeatTag, mode, editStep, offsetX, offsetY, offsetZ, radius, fallbackDirection));
        seatViewGroup.addChild(stepRow(holder, "seat", ArcadeSeatLinkerItem.SeatViewEditStep.SEAT, draft.seatTargetPos().map(Vec3i::toShortString).orElse("-"), draftSeatTag, mode, editStep, offsetX, offsetY, offsetZ, radius, fallbackDirection));
        seatViewGroup.addChild(stepRow(holder, "provider", ArcadeSeatLinkerItem.SeatViewEditStep.PROVIDER, draft.providerTargetPos().map(Vec3i::toShortString).orElse("-"), draftSeatTag, mode, editStep, offsetX, offsetY, offsetZ, radius, fallbackDirection));
        seatViewGroup.addChild(stepRow(holder, "origin", ArcadeSeatLinkerItem.SeatViewEditStep.ORIGIN, draft.originBasePos().map(Vec3i::toShortString).orElse("-"), draftSeatTag, mode, editStep, offsetX, offsetY, offsetZ, radius, fallbackDirection));

        // Each stepper gets its own array as primary and the other three in a fixed order that
        // sendNumericConfig maps back; offset_x passes offsetY, offsetZ, then radius.
        seatViewGroup.addChild(row(
            "offset_x",
            TaovArcade.UI_TEXT.text("seat_linker.field.origin_offset_x"),
            numericStepper(holder, offsetX, 0.1, draftSeatTag, mode, editStep, offsetY, offsetZ, radius, fallbackDirection, NumericField.OFFSET_X)
        ));
        seatViewGroup.addChild(row(
            "offset_y",
            TaovArcade.UI_TEXT.text("seat_linker.field.origin_offset_y"),
            numericStepper(holder, offsetY, 0.1, draftSeatTag, mode, editStep, offsetX, offsetZ, radius, fallbackDirection, NumericField.OFFSET_Y)
        ));
        seatViewGroup.addChild(row(
            "offset_z",
            TaovArcade.UI_TEXT.text("seat_linker.field.origin_offset_z"),
            numericStepper(holder, offsetZ, 0.1, draftSeatTag, mode, editStep, offsetX, offsetY, radius, fallbackDirection, NumericField.OFFSET_Z)
        ));
        // Radius moves in steps of 0.25 and clamp keeps it at 0.25 or more; the three offsets move
        // by 0.1 with no bound.
        seatViewGroup.addChild(row(
            "radius",
            TaovArcade.UI_TEXT.text("seat_linker.field.camera_radius"),
            numericStepper(holder, radius, 0.25, draftSeatTag, mode, editStep, offsetX, offsetY, offsetZ, fallbackDirection, NumericField.RADIUS)
        ));

        var directionSelector = directionSelector(fallbackDirection[0]);
        directionSelector.setOnValueChanged(value -> {
            // A null selection is stored as NORTH, so the payload never carries a null direction.
            fallbackDirection[0] = value == null ? Direction.NORTH : value;
            mode[0] = ArcadeSeatLinkerItem.LinkerMode.SEAT_VIEW_BIND;
            sendConfig(holder, draftSeatTag[0], mode[0], editStep[0], offsetX[0], offsetY[0], offsetZ[0], radius[0], fallbackDirection[0], false);
        });
        seatViewGroup.addChild(row(
            "fallback_direction",
            TaovArcade.UI_TEXT.text("seat_linker.field.fallback_direction"),
            directionSelector
        ));
        // Unlike every other control, this row's button sends the payload with apply set to true.
        seatViewGroup.addChild(row(
            "apply",
            TaovArcade.UI_TEXT.text("seat_linker.action.apply"),
            applyButton(holder, draftSeatTag, mode, editStep, offsetX, offsetY, offsetZ, radius, fallbackDirection)
        ));

        seatBindPage.addChild(seatBindGroup);
        seatViewPage.addChild(seatViewGroup);
        // Page order here fixes the tab indices: index 0 is the bind page and index 1 the view
        // page, matching the tab list built in addTabs.
        content.addChildren(seatBindPage, seatViewPage);

        // Runs after both pages are in place, because it hides one of them straight away to show
        // the page for the starting mode.
        addTabs(header, List.of(seatBindPage, seatViewPage), registry, holder, draftSeatTag, mode, editStep, offsetX, offsetY, offsetZ, radius, fallbackDirection);
        background.addChild(content);
        root.addChildren(header, background);

        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC))), holder.player);
    }

    /**
     * Lays out one 13-pixel-high row with the label and a 96-wide control slot side by side and a
     * gap of 4; flexShrink 0 on both keeps the columns aligned from row to row.
     */
    private static @NotNull UIElement row(
        @NotNull String id,
        @NotNull Component labelText,
        @NotNull UIElement control
    ) {
        var row = new UIElement()
            .setId("seat_linker_" + id)
            .addClass("synaxis-field-row")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.height(13);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(4);
            });
        var label = label(labelText);
        var controlArea = new UIElement()
            .setId("seat_linker_" + id + "_control")
            .addClass("synaxis-field-control")
            .layout(layout -> {
                layout.width(96);
                layout.height(13);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.flexShrink(0);
            });
        controlArea.addChild(control);
        row.addChildren(label, controlArea);
        return row;
    }

    /**
     * Bolds a copy of the text, so the caller's component keeps its own style; long text rolls on
     * hover instead of wrapping in the fixed 96 by 13 box.
     */
    private static @NotNull Label label(@NotNull Component text) {
        var label = new Label();
        label.addClass("synaxis-field-label");
        label.setText(text.copy().withStyle(ChatFormatting.BOLD));
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1)
            .textColor(LABEL_COLOR)
            .textShadow(false)
            .fontSize(8)
            .textAlignHorizontal(Horizontal.LEFT)
            .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        label.layout(layout -> {
            layout.width(96);
            layout.height(13);
            layout.flexShrink(0);
        });
        return label;
    }

    /**
     * Same fixed box and hover rolling as label, but without bold and with the colour chosen by
     * the caller.
     */
    private static @NotNull Label valueLabel(@NotNull Component text, int color) {
        var label = new Label();
        label.setText(text);
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1)
            .textColor(color)
            .textShadow(false)
            .fontSize(8)
            .textAlignHorizontal(Horizontal.LEFT)
            .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        label.layout(layout -> {
            layout.width(96);
            layout.height(13);
            layout.flexShrink(0);
        });
        return label;
    }

    /**
     * Offers every registered seat tag and preselects the sanitized value; a null candidate is
     * shown as the registry's default tag rather than failing.
     */
    private static @NotNull Selector<ArcadeTag> seatTagSelector(@NotNull ArcadeTag selectedSeatTag) {
        var selector = new Selector<ArcadeTag>();
        selector.setCandidates(SeatTagRegistry.tags());
        selector.setCandidateUIProvider(value -> valueLabel(displaySeatTag(value == null ? SeatTagRegistry.defaultTag() : value), VALUE_COLOR));
        selector.setSelected(SeatTagRegistry.sanitize(selectedSeatTag), false);
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        selector.selectorStyle(style -> style
            .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay())
            .maxItemCount(SeatTagRegistry.definitions().size())
            .scrollerViewHeight(42)
            .closeAfterSelect(true));
        selector.layout(layout -> {
            layout.height(13);
            layout.width(96);
            layout.paddingAll(0);
        });
        return selector;
    }

    /**
     * Offers all Direction values and preselects the given one; a null candidate is shown as
     * north.
     */
    private static @NotNull Selector<Direction> directionSelector(@NotNull Direction selectedDirection) {
        var selector = new Selector<Direction>();
        selector.setCandidates(Arrays.asList(Direction.values()));
        selector.setCandidateUIProvider(value -> valueLabel(Component.literal((value == null ? Direction.NORTH : value).getSerializedName()), VALUE_COLOR));
        selector.setSelected(selectedDirection, false);
        selector.style(style -> style.backgroundTexture(SynaxisGuiTextures.selectorBackground()));
        selector.selectorStyle(style -> style
            .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay())
            .maxItemCount(Direction.values().length)
            .scrollerViewHeight(80)
            .closeAfterSelect(true));
        selector.layout(layout -> {
            layout.height(13);
            layout.width(96);
            layout.paddingAll(0);
        });
        return selector;
    }

    /**
     * Builds a row whose label is the step name followed by the draft summary and whose small
     * button makes that step the current edit step.
     */
    private static @NotNull UIElement stepRow(
        @NotNull HeldItemUIHolder holder,
        @NotNull String id,
        @NotNull ArcadeSeatLinkerItem.SeatViewEditStep step,
        @NotNull String summary,
        @NotNull ArcadeTag[] draftSeatTag,
        @NotNull ArcadeSeatLinkerItem.LinkerMode[] mode,
        @NotNull ArcadeSeatLinkerItem.SeatViewEditStep[] editStep,
        @NotNull double[] offsetX,
        @NotNull double[] offsetY,
        @NotNull double[] offsetZ,
        @NotNull double[] radius,
        @NotNull Direction[] fallbackDirection
    ) {
        var edit = actionButton(
            SynaxisGuiTextures.SMALL_BUTTON_YES.texture(),
            SynaxisGuiTextures.SMALL_BUTTON_YES_PRESSED.texture(),
            TaovArcade.UI_TEXT.text("seat_linker.action.edit_step", displayStep(step))
        );
        edit.setId("seat_linker_step_" + id + "_edit");
        // Clicking sets view-bind mode and this row's step, then sends the full state, so only the
        // last clicked step is sent as editStep.
        edit.setOnClick(event -> {
            mode[0] = ArcadeSeatLinkerItem.LinkerMode.SEAT_VIEW_BIND;
            editStep[0] = step;
            sendConfig(holder, draftSeatTag[0], mode[0], editStep[0], offsetX[0], offsetY[0], offsetZ[0], radius[0], fallbackDirection[0], false);
        });
        return row(
            "step_" + id,
            displayStep(step).copy().append(Component.literal(": " + summary)),
            edit
        );
    }

    /**
     * Builds a minus button, a 52-wide value label and a plus button; with two 18-wide buttons and
     * two gaps of 2 the total is 92, which fits the 96-wide control slot.
     */
    private static @NotNull UIElement numericStepper(
        @NotNull HeldItemUIHolder holder,
        @NotNull double[] primary,
        double step,
        @NotNull ArcadeTag[] draftSeatTag,
        @NotNull ArcadeSeatLinkerItem.LinkerMode[] mode,
        @NotNull ArcadeSeatLinkerItem.SeatViewEditStep[] editStep,
        @NotNull double[] firstOther,
        @NotNull double[] secondOther,
        @NotNull double[] radiusOrOffset,
        @NotNull Direction[] fallbackDirection,
        @NotNull NumericField field
    ) {
        var control = new UIElement()
            .setId("seat_linker_" + field.name().toLowerCase(Locale.ROOT) + "_stepper")
            .layout(layout -> {
                layout.width(96);
                layout.height(13);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(2);
            });
        var value = valueLabel(Component.literal(format(primary[0])), VALUE_COLOR);
        value.layout(layout -> {
            layout.width(52);
            layout.height(13);
            layout.flexShrink(0);
        });
        var minus = smallTextButton("-", TaovArcade.UI_TEXT.text("seat_linker.action.decrease"));
        var plus = smallTextButton("+", TaovArcade.UI_TEXT.text("seat_linker.action.increase"));
        minus.setOnClick(event -> {
            // The value is clamped and the label refreshed before sending, so the payload and the
            // display always show the same number.
            primary[0] = clamp(field, primary[0] - step);
            value.setText(Component.literal(format(primary[0])));
            mode[0] = ArcadeSeatLinkerItem.LinkerMode.SEAT_VIEW_BIND;
            sendNumericConfig(holder, draftSeatTag, mode, editStep, primary, firstOther, secondOther, radiusOrOffset, fallbackDirection, field);
        });
        plus.setOnClick(event -> {
            // Two decimals hide binary drift in the label: three clicks of 0.1 from zero show 0.30
            // while the stored double is slightly larger.
            primary[0] = clamp(field, primary[0] + step);
            value.setText(Component.literal(format(primary[0])));
            mode[0] = ArcadeSeatLinkerItem.LinkerMode.SEAT_VIEW_BIND;
            sendNumericConfig(holder, draftSeatTag, mode, editStep, primary, firstOther, secondOther, radiusOrOffset, fallbackDirection, field);
        });
        control.addChildren(minus, value, plus);
        return control;
    }

    /**
     * Builds the payload itself rather than calling sendConfig, but with the same field order and
     * apply set to true.
     */
    private static @NotNull Button applyButton(
        @NotNull HeldItemUIHolder holder,
        @NotNull ArcadeTag[] draftSeatTag,
        @NotNull ArcadeSeatLinkerItem.LinkerMode[] mode,
        @NotNull ArcadeSeatLinkerItem.SeatViewEditStep[] editStep,
        @NotNull double[] offsetX,
        @NotNull double[] offsetY,
        @NotNull double[] offsetZ,
        @NotNull double[] radius,
        @NotNull Direction[] fallbackDirection
    ) {
        var apply = actionButton(
            SynaxisGuiTextures.SMALL_BUTTON_YES.texture(),
            SynaxisGuiTextures.SMALL_BUTTON_YES_PRESSED.texture(),
            TaovArcade.UI_TEXT.text("seat_linker.action.apply")
        );
        apply.setId("seat_linker_apply_button");
        apply.setOnClick(event -> {
            mode[0] = ArcadeSeatLinkerItem.LinkerMode.SEAT_VIEW_BIND;
            PacketDistributor.sendToServer(new ServerboundSeatLinkerConfigPayload(
                holder.hand,
                draftSeatTag[0],
                mode[0],
                editStep[0],
                offsetX[0],
                offsetY[0],
                offsetZ[0],
                radius[0],
                fallbackDirection[0],
                true
            ));
        });
        return apply;
    }

    /**
     * A narrow button showing a text glyph, used for the stepper's plus and minus; hover and
     * pressed share one texture.
     */
    private static @NotNull Button smallTextButton(@NotNull String text, @NotNull Component tooltip) {
        var button = new Button();
        button.setText(Component.literal(text));
        button.buttonStyle(style -> style
            .baseTexture(SynaxisGuiTextures.SMALL_BUTTON_NO.texture())
            .hoverTexture(SynaxisGuiTextures.SMALL_BUTTON_NO_PRESSED.texture())
            .pressedTexture(SynaxisGuiTextures.SMALL_BUTTON_NO_PRESSED.texture()));
        button.style(style -> style.tooltips(tooltip));
        button.layout(layout -> {
            layout.width(18);
            layout.height(13);
            layout.paddingAll(0);
        });
        return button;
    }

    /**
     * Wraps the held hand and every config value in one payload and sends it to the server; every
     * change path except the apply button goes through here.
     */
    private static void sendConfig(
        @NotNull HeldItemUIHolder holder,
        @NotNull ArcadeTag seatTag,
        @NotNull ArcadeSeatLinkerItem.LinkerMode mode,
        @NotNull ArcadeSeatLinkerItem.SeatViewEditStep editStep,
        double offsetX,
        double offsetY,
        double offsetZ,
        double radius,
        @NotNull Direction fallbackDirection,
        boolean apply
    ) {
        PacketDistributor.sendToServer(new ServerboundSeatLinkerConfigPayload(
            holder.hand,
            seatTag,
            mode,
            editStep,
            offsetX,
            offsetY,
            offsetZ,
            radius,
            fallbackDirection,
            apply
        ));
    }

    /**
     * Turns the stepper's order of primary and other values back into x, y, z and radius. For
     * RADIUS the others are offsetX, offsetY and offsetZ, so radiusOrOffset then holds offsetZ.
     */
    private static void sendNumericConfig(
        @NotNull HeldItemUIHolder holder,
        @NotNull ArcadeTag[] draftSeatTag,
        @NotNull ArcadeSeatLinkerItem.LinkerMode[] mode,
        @NotNull ArcadeSeatLinkerItem.SeatViewEditStep[] editStep,
        @NotNull double[] primary,
        @NotNull double[] firstOther,
        @NotNull double[] secondOther,
        @NotNull double[] radiusOrOffset,
        @NotNull Direction[] fallbackDirection,
        @NotNull NumericField field
    ) {
        double offsetX;
        double offsetY;
        double offsetZ;
        double radius;
        switch (field) {
            case OFFSET_X -> {
                offsetX = primary[0];
                offsetY = firstOther[0];
                offsetZ = secondOther[0];
                radius = radiusOrOffset[0];
            }
            case OFFSET_Y -> {
                offsetX = firstOther[0];
                offsetY = primary[0];
                offsetZ = secondOther[0];
                radius = radiusOrOffset[0];
            }
            case OFFSET_Z -> {
                offsetX = firstOther[0];
                offsetY = secondOther[0];
                offsetZ = primary[0];
                radius = radiusOrOffset[0];
            }
            case RADIUS -> {
                offsetX = firstOther[0];
                offsetY = secondOther[0];
                offsetZ = radiusOrOffset[0];
                radius = primary[0];
            }
            // Java's definite-assignment rules need this branch for the four locals in a statement
            // switch; with every constant covered it is not reached.
            default -> throw new IllegalStateException("Unexpected field: " + field);
        }
        sendConfig(
            holder,
            draftSeatTag[0],
            mode[0],
            editStep[0],
            offsetX,
            offsetY,
            offsetZ,
            radius,
            fallbackDirection[0],
            false
        );
    }

    /**
     * An icon-only button 9 wide and 13 high whose meaning comes only from the tooltip; hover and
     * pressed share one texture.
     */
    private static @NotNull Button actionButton(@NotNull IGuiTexture base, @NotNull IGuiTexture pressed, @NotNull Component tooltip) {
        var button = new Button();
        button.noText();
        button.buttonStyle(style -> style
            .baseTexture(base)
            .hoverTexture(pressed)
            .pressedTexture(pressed));
        button.style(style -> style.tooltips(tooltip));
        button.layout(layout -> {
            layout.width(9);
            layout.height(13);
            layout.paddingAll(0);
        });
        return button;
    }

    /**
     * Adds the two tab buttons to the header, makes each one set its mode, send the state and
     * switch pages, then shows the page for the starting mode.
     */
    private static void addTabs(
        @NotNull UIElement header,
        @NotNull List<UIElement> pages,
        @NotNull Map<String, UIElement> registry,
        @NotNull HeldItemUIHolder holder,
        @NotNull ArcadeTag[] draftSeatTag,
        @NotNull ArcadeSeatLinkerItem.LinkerMode[] mode,
        @NotNull ArcadeSeatLinkerItem.SeatViewEditStep[] editStep,
        @NotNull double[] offsetX,
        @NotNull double[] offsetY,
        @NotNull double[] offsetZ,
        @NotNull double[] radius,
        @NotNull Direction[] fallbackDirection
    ) {
        var seatBindTab = LdLibPresetFactory.tabButton("seat_linker_seat_bind_tab", TaovArcade.UI_TEXT.text("seat_linker.page.seat_bind"), 0, registry);
        var seatViewTab = LdLibPresetFactory.tabButton("seat_linker_seat_view_tab", TaovArcade.UI_TEXT.text("seat_linker.page.seat_view"), 1, registry);
        var tabs = List.of(seatBindTab, seatViewTab);

        seatBindTab.addEventListener("mouseDown", event -> {
            // Only button 0 (the primary mouse button) switches tabs; other buttons do nothing.
            if (event.button == 0) {
                mode[0] = ArcadeSeatLinkerItem.LinkerMode.SEAT_BIND;
                sendConfig(holder, draftSeatTag[0], mode[0], editStep[0], offsetX[0], offsetY[0], offsetZ[0], radius[0], fallbackDirection[0], false);
                selectPage(pages, tabs, 0);
            }
        });
        seatViewTab.addEventListener("mouseDown", event -> {
            if (event.button == 0) {
                mode[0] = ArcadeSeatLinkerItem.LinkerMode.SEAT_VIEW_BIND;
                sendConfig(holder, draftSeatTag[0], mode[0], editStep[0], offsetX[0], offsetY[0], offsetZ[0], radius[0], fallbackDirection[0], false);
                selectPage(pages, tabs, 1);
            }
        });

        header.addChildren(seatBindTab, seatViewTab);
        // Any mode other than SEAT_VIEW_BIND opens the bind page at index 0.
        selectPage(pages, tabs, mode[0] == ArcadeSeatLinkerItem.LinkerMode.SEAT_VIEW_BIND ? 1 : 0);
    }

    /**
     * Pages and tabs are paired by index: the selected page is displayed and its tab styled
     * active, and all others are hidden and styled inactive; an index out of range hides every
     * page.
     */
    private static void selectPage(
        @NotNull List<UIElement> pages,
        @NotNull List<Button> tabs,
        int selectedIndex
    ) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setDisplay(i == selectedIndex);
        }
        for (int i = 0; i < tabs.size(); i++) {
            LdLibPresetFactory.styleTabButton(tabs.get(i), i == selectedIndex);
        }
    }

    /**
     * Uses the registered definition's translation when one exists, otherwise shows the raw value
     * of the sanitized tag.
     */
    private static @NotNull Component displaySeatTag(ArcadeTag value) {
        return SeatTagRegistry.definition(value)
            .map(definition -> TaovArcade.UI_TEXT.text(definition.translationKey()))
            .orElseGet(() -> Component.literal(SeatTagRegistry.sanitize(value).value()));
    }

    /**
     * Each step's label key is built from its displayName under the seat_linker.step prefix.
     */
    private static @NotNull Component displayStep(@NotNull ArcadeSeatLinkerItem.SeatViewEditStep step) {
        return TaovArcade.UI_TEXT.text("seat_linker.step." + step.displayName());
    }

    /**
     * Only the radius has a floor: 0.3 minus 0.25 gives 0.05, which becomes 0.25, while offsets
     * pass through even when negative. The switch covers every constant, so a new one needs a case
     * here too.
     */
    private static double clamp(NumericField field, double value) {
        return switch (field) {
            case OFFSET_X, OFFSET_Y, OFFSET_Z -> value;
            case RADIUS -> Math.max(0.25, value);
        };
    }

    /**
     * Locale.ROOT keeps the decimal point as '.' in any client language, so 1.5 is always shown as
     * 1.50.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Tells numericStepper and sendNumericConfig which of the four numbers the primary array
     * holds, and clamp which bound applies.
     */
    private enum NumericField {
        OFFSET_X,
        OFFSET_Y,
        OFFSET_Z,
        RADIUS
    }
}
