/*
 * Builds the client screens for the tactical map block. The main screen has an interactive terrain
 * map, a column of numbered trigger buttons and a hidden marker-entry overlay. The configuration
 * screen has a device-name field and a telemetry entry panel. User actions reach the block entity
 * only as LdLibCommandBridge commands: trigger presses, target placement, device name and map
 * view. State listeners and per-tick polling of the block entity keep the widgets in step with
 * synced values. The map element keeps a view center and zoom relative to an anchor, the block's
 * rendered world position; the marker overlay reads that anchor and submits targets through the
 * same map element.
 */
package com.brabefen.taov.weapons.content.tacticalmap;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.synaxis.foundation.ui.ldlib.UiSubscriptionBag;
import com.brabefen.taov.core.foundation.client.minimap.ClientTerrainMapSources;
import com.brabefen.taov.core.foundation.client.minimap.TerrainMapColorCache;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.telemetry.TelemetryEntryConfig;
import com.brabefen.taov.weapons.content.telemetry.TelemetryEntryConfigPanel;
import com.brabefen.taov.weapons.content.telemetry.TelemetryValueSnapshot;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Only static factories and private helpers; the private constructor below keeps it from being
 * instantiated.
 */
final class TacticalMapUiRenderer {
    /**
     * Fixed root sizes in GUI pixels. In the main screen the 304x206 root minus 6 padding per side
     * leaves 292x194; the 34-wide button column and one 5-pixel gap then leave the map about
     * 253x194.
     */
    private static final float ROOT_WIDTH = 304;
    private static final float ROOT_HEIGHT = 206;
    private static final float CONFIG_WIDTH = 242;
    private static final float CONFIG_HEIGHT = 204;
    private static final float ROOT_PADDING = 6;
    private static final float WINDOW_PADDING = 5;
    private static final float BUTTON_COLUMN_PADDING = 3;
    private static final float GAP = 5;
    private static final float ROW_HEIGHT = 18;
    private static final float BUTTON_WIDTH = 28;
    private static final float BUTTON_HEIGHT = 20;
    private static final float MARKER_PANEL_WIDTH = 176;
    private static final float MARKER_PANEL_HEIGHT = 112;
    private static final int TEXT_COLOR = 0x202020;
    private static final int MUTED_COLOR = 0x555555;
    private static final int INPUT_TEXT_COLOR = 0xe8f4ff;
    private static final int INPUT_CURSOR_COLOR = 0xffffffff;

    private TacticalMapUiRenderer() {
    }

    /**
     * The map element is built first because the marker overlay holds it, reading its anchor and
     * submitting targets through it. The overlay is added last and uses absolute positioning, so
     * it covers the whole root row when shown instead of taking a flex slot.
     */
    static @NotNull ModularUI renderMain(@NotNull TacticalMapBlockEntity blockEntity, @NotNull Player player) {
        UIElement root = new UIElement()
                .setId("tactical_map_root")
                .layout(layout -> {
                    layout.width(ROOT_WIDTH);
                    layout.height(ROOT_HEIGHT);
                    layout.paddingAll(ROOT_PADDING);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                });
        TaovWeaponUiStyles.attach(root);
        // The listener registered in buttonColumn is added to this bag, which is attached to the
        // root rather than kept by the block entity.
        var subscriptions = UiSubscriptionBag.attachTo(root);
        TacticalMapElement map = new TacticalMapElement(blockEntity, player);
        MarkerOverlayPanel markerOverlay = new MarkerOverlayPanel(map);
        UIElement buttons = buttonColumn(subscriptions, blockEntity, player, markerOverlay);
        root.addChildren(map, buttons, markerOverlay);
        return ModularUI.of(UI.of(
                root,
                List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))
        ), player);
    }

    /**
     * Configuration screen: a single window holding a title row, the device-name row and the
     * telemetry entry panel, stacked as a column.
     */
    static @NotNull ModularUI renderConfig(@NotNull TacticalMapBlockEntity blockEntity, @NotNull Player player) {
        UIElement root = new UIElement()
                .setId("tactical_map_config_root")
                .layout(layout -> {
                    layout.width(CONFIG_WIDTH);
                    layout.height(CONFIG_HEIGHT);
                    layout.paddingAll(ROOT_PADDING);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                });
        TaovWeaponUiStyles.attach(root);
        var subscriptions = UiSubscriptionBag.attachTo(root);
        UIElement body = window("tactical_map_config_window");
        body.addChildren(
                header(
                        "tactical_map_config_header",
                        TaovWeapons.UI_TEXT.text("tactical_map.config.title")
                ),
                deviceNamePanel(subscriptions, blockEntity, player),
                new TelemetryEntryConfigPanel(
                        blockEntity,
                        player,
                        blockEntity::displayEntries,
                        TacticalMapBlockEntity.ADD_DISPLAY_ENTRY,
                        TacticalMapBlockEntity.REMOVE_DISPLAY_ENTRY,
                        "tactical_map",
                        "tactical_map.config"
                )
        );
        root.addChild(body);
        return ModularUI.of(UI.of(
                root,
                List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))
        ), player);
    }

    /**
     * Builds the column with a title, six trigger buttons and the marker button. A single
     * BUTTON_MASK listener updates the highlight of all six, so the selected state always comes
     * from synced block state rather than from local clicks.
     */
    private static @NotNull UIElement buttonColumn(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull TacticalMapBlockEntity blockEntity,
            @NotNull Player player,
            @NotNull MarkerOverlayPanel markerOverlay
    ) {
        UIElement column = new UIElement()
                .setId("tactical_map_buttons")
                .addClass("__taov_weapon_ui_window__");
        column.layout(layout -> {
            // 34 is BUTTON_WIDTH 28 plus BUTTON_COLUMN_PADDING 3 on each side. Min and max width
            // are pinned to the same value, so flexShrink(1) cannot narrow the column.
            float width = 34;
            layout.width(width);
            layout.minWidth(width);
            layout.maxWidth(width);
            layout.heightPercent(100);
            layout.paddingAll(BUTTON_COLUMN_PADDING);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(2);
            layout.flexGrow(0);
            layout.flexShrink(1);
            layout.flexBasisAuto();
        });
        var title = label(TaovWeapons.UI_TEXT.text("tactical_map.buttons.title"), MUTED_COLOR, Horizontal.CENTER);
        title.layout(layout -> {
            layout.widthPercent(100);
            layout.height(14);
        });
        column.addChild(title);
        // Slot index - 1 holds button number index, so the mask listener can reach each button by
        // its bit.
        Button[] buttons = new Button[6];
        for (int i = 1; i <= 6; i++) {
            Button button = triggerButton(blockEntity, player, i);
            buttons[i - 1] = button;
            column.addChild(button);
        }
        column.addChild(markerButton(markerOverlay));
        // Bit index - 1 of the mask selects button index. For example, mask 5 (binary 101)
        // highlights buttons 1 and 3. A null value counts as 0 and clears every highlight.
        subscriptions.add(blockEntity.state().listen(TacticalMapBlockEntity.BUTTON_MASK, value -> {
            int mask = value == null ? 0 : value;
            for (int index = 1; index <= buttons.length; index++) {
                TaovWeaponUiStyles.setSelected(buttons[index - 1], (mask & (1 << (index - 1))) != 0);
            }
        }, true));
        return column;
    }

    /**
     * Opening the overlay is purely local; no command is sent until the overlay's apply button
     * submits a target.
     */
    private static @NotNull Button markerButton(@NotNull MarkerOverlayPanel markerOverlay) {
        Button button = new Button();
        button.setText(TaovWeapons.UI_TEXT.text("tactical_map.marker.button"));
        button.addClass("__confirm-button__");
        button.textStyle(style -> style
                .textColor(INPUT_TEXT_COLOR)
                .textShadow(false)
                .fontSize(7));
        button.setOnClick(event -> markerOverlay.open());
        button.style(style -> style.tooltips(TaovWeapons.UI_TEXT.text("tactical_map.marker.button.tooltip")));
        button.layout(layout -> {
            layout.width(BUTTON_WIDTH);
            layout.height(BUTTON_HEIGHT);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        return button;
    }

    /**
     * Sends PRESS_BUTTON with the 1-based index. The button does not highlight itself; the
     * highlight follows BUTTON_MASK in buttonColumn once the block state changes.
     */
    private static @NotNull Button triggerButton(
            @NotNull TacticalMapBlockEntity blockEntity,
            @NotNull Player player,
            int index
    ) {
        Button button = new Button();
        button.setText(TaovWeapons.UI_TEXT.text("tactical_map.button.number", index));
        button.textStyle(style -> style
                .textColor(INPUT_TEXT_COLOR)
                .textShadow(false)
                .fontSize(8));
        button.setOnClick(event -> LdLibCommandBridge.invoke(
                blockEntity,
                player,
                TacticalMapBlockEntity.PRESS_BUTTON,
                index
        ));
        button.style(style -> style.tooltips(TaovWeapons.UI_TEXT.text("tactical_map.button.tooltip", index)));
        button.layout(layout -> {
            layout.width(BUTTON_WIDTH);
            layout.height(BUTTON_HEIGHT);
            layout.paddingAll(0);
            layout.flexShrink(0);
        });
        return button;
    }

    /**
     * Two-way binding between the text field and the synced device name. The single-element arrays
     * let both lambdas share mutable flags. applyingState mutes the responder while a synced value
     * is written in. lastSent remembers the last name sent or applied, so an unchanged name is not
     * sent again.
     */
    private static @NotNull UIElement deviceNamePanel(
            @NotNull UiSubscriptionBag subscriptions,
            @NotNull TacticalMapBlockEntity blockEntity,
            @NotNull Player player
    ) {
        UIElement line = row("tactical_map_device_name_row");
        var name = label(TaovWeapons.UI_TEXT.text("tactical_map.field.name"), MUTED_COLOR, Horizontal.LEFT);
        name.layout(layout -> {
            layout.width(55);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0);
        });
        TextField field = textField("tactical_map_device_name_input");
        field.setText(blockEntity.deviceName());
        boolean[] applyingState = {false};
        String[] lastSent = {blockEntity.deviceName()};
        field.setTextResponder(value -> {
            if (applyingState[0]) {
                return;
            }
            // Trimming before comparing means typing a trailing space sends nothing: "Alpha "
            // trims to "Alpha", which equals lastSent. Blank input is never sent, so clearing the
            // field leaves the stored name unchanged.
            String next = value == null ? "" : value.trim();
            if (next.isBlank() || next.equals(lastSent[0])) {
                return;
            }
            lastSent[0] = next;
            LdLibCommandBridge.invoke(
                    blockEntity,
                    player,
                    OnPhysicsBodyBlockEntity.SET_DEVICE_NAME,
                    next
            );
        });
        subscriptions.add(blockEntity.state().listen(OnPhysicsBodyBlockEntity.DEVICE_NAME, value -> {
            // Left alone while focused, so a name synced back mid-typing can't overwrite
            // newer input.
            if (field.isFocused()) {
                return;
            }
            // A blank synced value falls back to blockEntity.deviceName(). Storing it in lastSent
            // keeps the responder from echoing this same name back as a command.
            String next = value == null || value.isBlank() ? blockEntity.deviceName() : value;
            // The flag brackets setText so that the responder sees a programmatic change and
            // returns early instead of sending it back.
            applyingState[0] = true;
            field.setText(next);
            applyingState[0] = false;
            lastSent[0] = next;
        }, true));
        field.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        line.addChildren(name, field);
        return line;
    }

    /**
     * Title row whose label takes all remaining width via flex(1).
     */
    private static @NotNull UIElement header(@NotNull String id, @NotNull Component title) {
        UIElement header = row(id);
        var label = label(title, TEXT_COLOR, Horizontal.LEFT);
        label.layout(layout -> {
            layout.flex(1);
            layout.height(ROW_HEIGHT);
        });
        header.addChild(label);
        return header;
    }

    /**
     * Bordered column window that fills its parent's height and the free width along the parent's
     * main axis.
     */
    private static @NotNull UIElement window(@NotNull String id) {
        return new UIElement()
                .setId(id)
                .addClass("__taov_weapon_ui_window__")
                .layout(layout -> {
                    layout.flex(1);
                    layout.heightPercent(100);
                    layout.paddingAll(WINDOW_PADDING);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(GAP);
                });
    }

    /**
     * Full-width, fixed 18-pixel row with centered children. flexShrink(0) keeps a column parent
     * from squashing rows below ROW_HEIGHT.
     */
    private static @NotNull UIElement row(@NotNull String id) {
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

    /**
     * Adaptive width and height are switched off, so each caller sets the label's size through
     * layout. Overflow is turned off so long text stays within those bounds.
     */
    private static @NotNull Label label(@NotNull Component text, int color, @NotNull Horizontal horizontal) {
        Label label = new Label();
        label.setText(text);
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
        return label;
    }

    /**
     * Single-line input with the shared input colors; callers supply width through flex or their
     * own layout.
     */
    private static @NotNull TextField textField(@NotNull String id) {
        TextField field = new TextField();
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

    /**
     * Ways to type a marker position. The key is spliced into translation keys for the mode name,
     * field labels and units.
     */
    private enum MarkerInputMode {
        ABSOLUTE_XZ("absolute_xz"),
        RELATIVE_XZ("relative_xz"),
        BEARING_DISTANCE("bearing_distance");

        private final String key;

        MarkerInputMode(@NotNull String key) {
            this.key = key;
        }

        private @NotNull MarkerInputMode next() {
            MarkerInputMode[] values = values();
            // Cycles in declaration order and wraps. BEARING_DISTANCE has ordinal 2, so (2 + 1) %
            // 3 = 0 gives ABSOLUTE_XZ.
            return values[(ordinal() + 1) % values.length];
        }

        private @NotNull Component label() {
            return TaovWeapons.UI_TEXT.text("tactical_map.marker.mode." + key);
        }

        private @NotNull Component firstFieldLabel() {
            return TaovWeapons.UI_TEXT.text("tactical_map.marker.field." + key + ".first");
        }

        private @NotNull Component secondFieldLabel() {
            return TaovWeapons.UI_TEXT.text("tactical_map.marker.field." + key + ".second");
        }

        private @NotNull Component firstUnit() {
            // Only the bearing field is in degrees; every other field, including bearing distance,
            // is in blocks.
            return TaovWeapons.UI_TEXT.text("tactical_map.marker.unit." + (this == BEARING_DISTANCE ? "degree" : "block"));
        }

        private @NotNull Component secondUnit() {
            return TaovWeapons.UI_TEXT.text("tactical_map.marker.unit.block");
        }
    }

    /**
     * Absolute world X and Z of a marker, before rounding to block coordinates.
     */
    private record MarkerPoint(double x, double z) {
    }

    /**
     * Modal overlay for typing a target. The draft always holds absolute world X/Z. The two fields
     * are only a view of it in the current mode: syncFieldsFromDraft writes the draft into the
     * fields, and readFieldsIntoDraft parses them back. The labels are created with ABSOLUTE_XZ
     * texts, which match the initial mode.
     */
    private static final class MarkerOverlayPanel extends UIElement {
        private static final int OVERLAY_BACKGROUND = 0x88000000;

        private final TacticalMapElement map;
        private final Button modeButton = new Button();
        private final Label firstLabel = label(TaovWeapons.UI_TEXT.text("tactical_map.marker.field.absolute_xz.first"), MUTED_COLOR, Horizontal.LEFT);
        private final Label secondLabel = label(TaovWeapons.UI_TEXT.text("tactical_map.marker.field.absolute_xz.second"), MUTED_COLOR, Horizontal.LEFT);
        private final TextField firstField = textField("tactical_map_marker_first_input");
        private final TextField secondField = textField("tactical_map_marker_second_input");
        private final Label firstUnit = label(TaovWeapons.UI_TEXT.text("tactical_map.marker.unit.block"), MUTED_COLOR, Horizontal.LEFT);
        private final Label secondUnit = label(TaovWeapons.UI_TEXT.text("tactical_map.marker.unit.block"), MUTED_COLOR, Horizontal.LEFT);

        /**
         * Mode and draft survive between openings only until open() resets them.
         */
        private MarkerInputMode mode = MarkerInputMode.ABSOLUTE_XZ;
        private double draftX;
        private double draftZ;

        /**
         * Stretches over the whole root from its top-left corner and centers the panel. It starts
         * both invisible and out of display, so it neither draws nor takes input until open().
         */
        private MarkerOverlayPanel(@NotNull TacticalMapElement map) {
            this.map = map;
            setId("tactical_map_marker_overlay");
            layout(layout -> {
                layout.positionType(TaffyPosition.ABSOLUTE);
                layout.left(0);
                layout.top(0);
                layout.widthPercent(100);
                layout.heightPercent(100);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.CENTER);
                layout.justifyContent(AlignContent.CENTER);
            });
            style(style -> style.overflowVisible(true));
            setVisible(false);
            setDisplay(false);
            addChild(panel());
        }

        private void open() {
            // The anchor is refreshed before the fields are filled, so relative and bearing values
            // later computed from it use the current position.
            map.updateAnchorWorld(0.0f);
            // The draft starts from the current target when one is valid, otherwise from the
            // rounded map center.
            MarkerPoint point = map.currentTargetPoint();
            draftX = point.x();
            draftZ = point.z();
            mode = MarkerInputMode.ABSOLUTE_XZ;
            syncFieldsFromDraft();
            setVisible(true);
            setDisplay(true);
        }

        private void close() {
            setVisible(false);
            setDisplay(false);
        }

        /**
         * Fills the overlay's own bounds with a translucent color before its children draw,
         * dimming the map behind the panel.
         */
        @Override
        public void drawBackgroundAdditional(GUIContext guiContext) {
            super.drawBackgroundAdditional(guiContext);
            int x = Math.round(getPositionX());
            int y = Math.round(getPositionY());
            int width = Math.round(getSizeWidth());
            int height = Math.round(getSizeHeight());
            guiContext.graphics.fill(x, y, x + width, y + height, OVERLAY_BACKGROUND);
        }

        /**
         * Fixed-width panel whose height follows its five rows. The label, field and unit widgets
         * come from fields, so syncFieldsFromDraft can change their text after construction.
         */
        private @NotNull UIElement panel() {
            UIElement panel = new UIElement()
                    .setId("tactical_map_marker_panel")
                    .addClass("__taov_weapon_ui_window__")
                    .layout(layout -> {
                        layout.width(MARKER_PANEL_WIDTH);
                        layout.heightAuto();
                        layout.paddingAll(WINDOW_PADDING);
                        layout.flexDirection(FlexDirection.COLUMN);
                        layout.alignItems(AlignItems.STRETCH);
                        layout.gapAll(GAP);
                        layout.flexShrink(0);
                    })
                    .style(style -> style.overflowVisible(true))
                    .stopInteractionEventsPropagation();
            panel.addChildren(
                    header(),
                    modeRow(),
                    fieldRow("tactical_map_marker_first_row", firstLabel, firstField, firstUnit),
                    fieldRow("tactical_map_marker_second_row", secondLabel, secondField, secondUnit),
                    footer()
            );
            return panel;
        }

        private @NotNull UIElement header() {
            UIElement header = row("tactical_map_marker_header");
            var title = label(TaovWeapons.UI_TEXT.text("tactical_map.marker.title"), TEXT_COLOR, Horizontal.LEFT);
            title.layout(layout -> {
                layout.flex(1);
                layout.height(ROW_HEIGHT);
            });
            Button close = new Button();
            close.setText(TaovWeapons.UI_TEXT.text("tactical_map.marker.close"));
            close.textStyle(style -> style
                    .textColor(INPUT_TEXT_COLOR)
                    .textShadow(false)
                    .fontSize(8));
            close.layout(layout -> {
                layout.width(18);
                layout.height(ROW_HEIGHT);
                layout.paddingAll(0);
                layout.flexShrink(0);
            });
            close.style(style -> style.tooltips(TaovWeapons.UI_TEXT.text("tactical_map.marker.close.tooltip")));
            close.setOnClick(event -> close());
            header.addChildren(title, close);
            return header;
        }

        /**
         * Switching mode first reads the typed values into the draft so edits carry over into the
         * new mode's numbers. If either field fails to parse, the draft is left unchanged, so the
         * unparsable text is replaced by the previous draft shown in the new mode.
         */
        private @NotNull UIElement modeRow() {
            UIElement row = row("tactical_map_marker_mode_row");
            var modeLabel = label(TaovWeapons.UI_TEXT.text("tactical_map.marker.field.mode"), MUTED_COLOR, Horizontal.LEFT);
            modeLabel.layout(layout -> {
                layout.width(42);
                layout.height(ROW_HEIGHT);
                layout.flexShrink(0);
            });
            modeButton.setText(mode.label());
            modeButton.textStyle(style -> style
                    .textColor(INPUT_TEXT_COLOR)
                    .textShadow(false)
                    .fontSize(8));
            modeButton.layout(layout -> {
                layout.flex(1);
                layout.height(ROW_HEIGHT);
                layout.paddingAll(0);
            });
            modeButton.style(style -> style.tooltips(TaovWeapons.UI_TEXT.text("tactical_map.marker.mode.tooltip")));
            modeButton.setOnClick(event -> {
                readFieldsIntoDraft();
                mode = mode.next();
                syncFieldsFromDraft();
            });
            row.addChildren(modeLabel, modeButton);
            return row;
        }

        /**
         * The responder does nothing; the field text is only read when the mode button or apply is
         * clicked. Fixed 42-pixel label and 28-pixel unit columns leave the rest of the 176-pixel
         * panel to the field.
         */
        private @NotNull UIElement fieldRow(
                @NotNull String id,
                @NotNull Label fieldLabel,
                @NotNull TextField field,
                @NotNull Label unit
        ) {
            UIElement row = row(id);
            fieldLabel.layout(layout -> {
                layout.width(42);
                layout.height(ROW_HEIGHT);
                layout.flexShrink(0);
            });
            field.setTextResponder(value -> {
            });
            field.layout(layout -> {
                layout.flex(1);
                layout.height(ROW_HEIGHT);
            });
            unit.layout(layout -> {
                layout.width(28);
                layout.height(ROW_HEIGHT);
                layout.flexShrink(0);
            });
            row.addChildren(fieldLabel, field, unit);
            return row;
        }

        private @NotNull UIElement footer() {
            UIElement footer = row("tactical_map_marker_footer");
            // The flexing spacer takes the free width, pushing the apply button to the right end
            // of the row.
            UIElement spacer = new UIElement().layout(layout -> {
                layout.flex(1);
                layout.height(ROW_HEIGHT);
            });
            Button apply = new Button();
            apply.setText(TaovWeapons.UI_TEXT.text("tactical_map.marker.apply"));
            apply.addClass("__confirm-button__");
            apply.textStyle(style -> style
                    .textColor(INPUT_TEXT_COLOR)
                    .textShadow(false)
                    .fontSize(8));
            apply.layout(layout -> {
                layout.width(58);
                layout.height(ROW_HEIGHT);
                layout.paddingAll(0);
                layout.flexShrink(0);
            });
            apply.style(style -> style.tooltips(TaovWeapons.UI_TEXT.text("tactical_map.marker.apply.tooltip")));
            // Input that does not parse keeps the overlay open and sends nothing. Otherwise the
            // draft goes to the map element, which rounds it and adds a height before sending.
            apply.setOnClick(event -> {
                if (!readFieldsIntoDraft()) {
                    return;
                }
                map.submitTarget(draftX, draftZ);
                close();
            });
            footer.addChildren(spacer, apply);
            return footer;
        }

        /**
         * Refreshes every label, then renders the draft in the current mode relative to the live
         * anchor. Example with anchor (100, 200) and draft (110, 190): relative shows 10 and -10;
         * bearing uses dx 10 and dz -10, giving 45 degrees and distance hypot 14.142, shown as
         * "14.1".
         */
        private void syncFieldsFromDraft() {
            modeButton.setText(mode.label());
            firstLabel.setText(mode.firstFieldLabel());
            secondLabel.setText(mode.secondFieldLabel());
            firstUnit.setText(mode.firstUnit());
            secondUnit.setText(mode.secondUnit());
            double anchorX = map.anchorWorldX();
            double anchorZ = map.anchorWorldZ();
            switch (mode) {
                case ABSOLUTE_XZ -> {
                    firstField.setText(formatNumber(draftX));
                    secondField.setText(formatNumber(draftZ));
                }
                case RELATIVE_XZ -> {
                    firstField.setText(formatNumber(draftX - anchorX));
                    secondField.setText(formatNumber(draftZ - anchorZ));
                }
                case BEARING_DISTANCE -> {
                    double dx = draftX - anchorX;
                    double dz = draftZ - anchorZ;
                    firstField.setText(formatNumber(bearingDegrees(dx, dz)));
                    secondField.setText(formatNumber(Math.hypot(dx, dz)));
                }
            }
        }

        /**
         * Parses both fields before touching the draft, so it changes either both coordinates or
         * neither. Example in BEARING_DISTANCE from anchor (100, 200) with bearing 90 and distance
         * 50: sin gives 1, so X becomes 150; cos is about 0, so Z stays about 200. A negative
         * distance is treated as 0, which puts the draft on the anchor.
         */
        private boolean readFieldsIntoDraft() {
            Double first = parseDouble(firstField.getText());
            Double second = parseDouble(secondField.getText());
            if (first == null || second == null) {
                return false;
            }
            double anchorX = map.anchorWorldX();
            double anchorZ = map.anchorWorldZ();
            switch (mode) {
                case ABSOLUTE_XZ -> {
                    draftX = first;
                    draftZ = second;
                }
                case RELATIVE_XZ -> {
                    draftX = anchorX + first;
                    draftZ = anchorZ + second;
                }
                case BEARING_DISTANCE -> {
                    double distance = Math.max(0.0d, second);
                    double radians = Math.toRadians(first);
                    draftX = anchorX + Math.sin(radians) * distance;
                    // Subtracting the cosine term makes bearing 0 point toward negative Z. This
                    // matches bearingDegrees, so a value written by syncFieldsFromDraft reads back
                    // to the same point.
                    draftZ = anchorZ - Math.cos(radians) * distance;
                }
            }
            return true;
        }

        private static @NotNull String formatNumber(double value) {
            // Values within 1e-6 of a whole number print without decimals, so 12.0000001 shows
            // "12"; anything else gets one decimal, so 14.142 shows "14.1". Locale.ROOT keeps a
            // dot separator that parseDouble can read back.
            if (Math.abs(value - Math.rint(value)) < 1.0e-6d) {
                return String.format(Locale.ROOT, "%.0f", value);
            }
            return String.format(Locale.ROOT, "%.1f", value);
        }

        /**
         * Returns null for null, blank, unparsable, NaN or infinite text. Double.parseDouble
         * accepts "NaN" and "Infinity", which is why the finiteness check follows it.
         */
        private static @Nullable Double parseDouble(@Nullable String text) {
            if (text == null || text.isBlank()) {
                return null;
            }
            try {
                double value = Double.parseDouble(text.trim());
                return Double.isFinite(value) ? value : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        private static double bearingDegrees(double dx, double dz) {
            // atan2(dx, -dz) measures clockwise from negative Z: dx 0, dz -10 gives 0; dx 10, dz 0
            // gives 90; dx 0, dz 10 gives 180. Negative results from the west half are shifted
            // into [0, 360), so dx -10, dz 0 gives 270.
            double degrees = Math.toDegrees(Math.atan2(dx, -dz));
            return degrees < 0.0d ? degrees + 360.0d : degrees;
        }
    }

    /**
     * The map canvas. It draws a square world area of 2 x viewRadiusBlocks blocks centered on the
     * view center: cached terrain, grid, pings, target and anchor, plus a telemetry text panel.
     * Right-drag pans, the wheel zooms and left-click sets the target. Pan and zoom stay local
     * until the element is removed, when the edited view is sent once.
     */
    private static final class TacticalMapElement extends UIElement {
        /**
         * CACHE_SIZE is the side of the terrain texture in texels. The view radius is 1000 / zoom
         * blocks with a floor of 16: zoom 1 gives 1000, zoom 2 gives 500, and zoom 100 would give
         * 10 but is raised to 16.
         */
        private static final int CACHE_SIZE = 96;
        private static final int MAX_VIEW_RADIUS_BLOCKS = 1000;
        private static final int MIN_VIEW_RADIUS_BLOCKS = 16;
        private static final int MAP_BACKGROUND = 0xFF182024;
        private static final int MAP_GRID = 0x332A4046;
        private static final int ANCHOR_COLOR = 0xFFEAF7FF;
        private static final int TARGET_COLOR = 0xFFFF665A;
        private static final int INFO_BACKGROUND = 0x66000000;
        private static final int INFO_TEXT = 0xFFE8F4FF;
        private static final int INFO_MUTED = 0xFF9FB5BE;
        private final TacticalMapBlockEntity blockEntity;
        private final Player player;
        /**
         * Game time at construction; drawPings uses it as the clock when the client has no level.
         */
        private final long openedGameTick;

        /**
         * Created on the first cache rebuild and released in onRemoved. terrainTextureLocation
         * stays null until registration, which drawTerrain uses to skip drawing.
         */
        private DynamicTexture terrainTexture;
        private ResourceLocation terrainTextureLocation;

        /**
         * The view center is in world coordinates, but it is clamped and stored on the server as
         * an offset from the anchor. The anchor values are refreshed every screen tick and every
         * frame. appliedServerView is the last server view adopted. Once viewEdited is set by a
         * pan or zoom, server views stop replacing the local view. closeSynced limits the close
         * sync to one send.
         */
        private double viewCenterX;
        private double viewCenterZ;
        private double localZoom;
        private double latestAnchorWorldX;
        private double latestAnchorWorldY;
        private double latestAnchorWorldZ;
        private TacticalMapViewState appliedServerView = TacticalMapViewState.DEFAULT;
        private boolean viewEdited;
        private boolean closeSynced;
        private boolean dragging;
        private float lastDragX;
        private float lastDragY;

        /**
         * Key of the last terrain rebuild. The MIN_VALUE sentinels mean nothing has been built
         * yet; invalidateCache resets them to force a rebuild.
         */
        private int cachedCenterX = Integer.MIN_VALUE;
        private int cachedCenterZ = Integer.MIN_VALUE;
        private int cachedRadius = Integer.MIN_VALUE;
        private long cachedGameTime = Long.MIN_VALUE;

        private TacticalMapElement(@NotNull TacticalMapBlockEntity blockEntity, @NotNull Player player) {
            this.blockEntity = blockEntity;
            this.player = player;
            this.openedGameTick = player.level().getGameTime();
            // The anchor must be resolved before applyServerView, because the view center is the
            // anchor plus the stored offset.
            updateAnchorWorld(0.0f);
            applyServerView(blockEntity.mapView());
            setId("tactical_map_canvas");
            addClass("__taov_weapon_ui_window__");
            layout(layout -> {
                layout.flex(1);
                layout.heightPercent(100);
                layout.paddingAll(0);
            });
            style(style -> style.overflowVisible(false));
            addEventListener("mouseDown", event -> {
                // Button 1 starts a pan and button 0 places a target. Both only react inside the
                // element bounds checked by MapFrame.contains, and both stop the event so parents
                // do not also handle it.
                if (event.button == 1) {
                    if (!mapFrame().contains(event.x, event.y)) {
                        return;
                    }
                    dragging = true;
                    lastDragX = event.x;
                    lastDragY = event.y;
                    event.hasHandler = true;
                    event.stopPropagation();
                    return;
                }
                if (event.button != 0) {
                    return;
                }
                MapFrame frame = mapFrame();
                if (!frame.contains(event.x, event.y)) {
                    return;
                }
                // The click point maps through the square frame, so a click near the cropped top
                // or bottom edge of the element still lands inside the map's world area.
                BlockPos target = targetFromMouse(event.x, event.y);
                LdLibCommandBridge.invoke(blockEntity, player, TacticalMapBlockEntity.SET_TARGET, target);
                event.hasHandler = true;
                event.stopPropagation();
            });
            // While dragging, each move pans by the pixel delta since the last event. The last
            // position is then updated so the deltas do not accumulate.
            addEventListener("mouseMove", event -> {
                if (!dragging) {
                    return;
                }
                panByPixels(event.x - lastDragX, event.y - lastDragY);
                lastDragX = event.x;
                lastDragY = event.y;
                event.hasHandler = true;
                event.stopPropagation();
            });
            // Only releasing button 1 ends a drag, so a left-button release in the middle of a pan
            // does not stop it.
            addEventListener("mouseUp", event -> {
                if (event.button != 1 || !dragging) {
                    return;
                }
                dragging = false;
                event.hasHandler = true;
                event.stopPropagation();
            });
            // Leaving the element also ends the drag, so the pan does not stay active for moves
            // after re-entry.
            addEventListener("mouseLeave", event -> {
                if (!dragging) {
                    return;
                }
                dragging = false;
                event.hasHandler = true;
                event.stopPropagation();
            });
            addEventListener("mouseWheel", event -> {
                MapFrame frame = mapFrame();
                if (!frame.contains(event.x, event.y)) {
                    return;
                }
                // Positive deltaY zooms in by 1.25 (radius 1000 becomes 800). Any other delta,
                // including 0, zooms out by 0.8.
                zoomAt(event.x, event.y, event.deltaY > 0.0f ? 1.25 : 0.8);
                event.hasHandler = true;
                event.stopPropagation();
            });
        }

        /**
         * The view is synced while the anchor can still be resolved, then the terrain texture is
         * freed, before the base removal runs.
         */
        @Override
        protected void onRemoved() {
            syncViewOnClose();
            closeTerrainTexture();
            super.onRemoved();
        }

        /**
         * Follows server-side view changes only while the user has not panned or zoomed locally,
         * and only when the view actually differs from the one last applied.
         */
        @Override
        public void screenTick() {
            super.screenTick();
            updateAnchorWorld(0.0f);
            TacticalMapViewState serverView = blockEntity.mapView();
            if (!viewEdited && !serverView.equals(appliedServerView)) {
                applyServerView(serverView);
            }
        }

        @Override
        public void drawBackgroundAdditional(GUIContext guiContext) {
            super.drawBackgroundAdditional(guiContext);
            // The anchor is re-resolved with the frame's partial tick, so the anchor cross and the
            // relative values follow the block smoothly between ticks.
            updateAnchorWorld(guiContext.partialTick);
            int x = Math.round(getPositionX());
            int y = Math.round(getPositionY());
            int width = Math.max(1, Math.round(getSizeWidth()));
            int height = Math.max(1, Math.round(getSizeHeight()));
            guiContext.graphics.fill(x, y, x + width, y + height, MAP_BACKGROUND);
            MapFrame frame = mapFrame();
            rebuildCacheIfNeeded(guiContext);
            // The square frame can be larger than the element, so drawing is clipped to the
            // element bounds. The finally block turns the scissor off even if a draw call throws.
            guiContext.graphics.enableScissor(
                    frame.clipX(),
                    frame.clipY(),
                    frame.clipX() + frame.clipWidth(),
                    frame.clipY() + frame.clipHeight()
            );
            try {
                // Later layers paint over earlier ones: terrain, grid, pings, target cross, anchor
                // cross, and the info panel last, at the element's top-left corner.
                drawTerrain(guiContext, frame);
                drawGrid(guiContext, frame);
                drawPings(guiContext, frame);
                drawTarget(guiContext, frame);
                drawAnchor(guiContext, frame);
                drawInfo(guiContext, frame.clipX(), frame.clipY());
            } finally {
                guiContext.graphics.disableScissor();
            }
        }

        /**
         * nx and nz run from -1 at one frame edge to +1 at the other. For example, with a
         * 253-pixel frame and radius 1000, a click 189.75 pixels from the frame's left edge gives
         * nx 0.5, which is 500 blocks east of the rounded center.
         */
        private @NotNull BlockPos targetFromMouse(float mouseX, float mouseY) {
            MapFrame frame = mapFrame();
            double nx = normalizedX(mouseX, frame);
            double nz = normalizedZ(mouseY, frame);
            int worldX = mapCenterX() + (int) Math.round(nx * viewRadiusBlocks());
            int worldZ = mapCenterZ() + (int) Math.round(nz * viewRadiusBlocks());
            int worldY = sampleHeight(worldX, worldZ);
            return new BlockPos(worldX, worldY, worldZ);
        }

        /**
         * Falls back to the rounded view center when the block has no valid target.
         */
        private @NotNull MarkerPoint currentTargetPoint() {
            if (blockEntity.targetValid()) {
                BlockPos target = blockEntity.targetPos();
                return new MarkerPoint(target.getX(), target.getZ());
            }
            return new MarkerPoint(mapCenterX(), mapCenterZ());
        }

        private double anchorWorldX() {
            return latestAnchorWorldX;
        }

        private double anchorWorldZ() {
            return latestAnchorWorldZ;
        }

        /**
         * Rounds to block coordinates with Math.round, so 10.5 becomes 11 and -2.5 becomes -2. The
         * Y coordinate comes from sampleHeight.
         */
        private void submitTarget(double worldX, double worldZ) {
            int x = (int) Math.round(worldX);
            int z = (int) Math.round(worldZ);
            LdLibCommandBridge.invoke(
                    blockEntity,
                    player,
                    TacticalMapBlockEntity.SET_TARGET,
                    new BlockPos(x, sampleHeight(x, z), z)
            );
        }

        /**
         * Repaints the texture when the rounded center moves more than 4 blocks on either axis,
         * when the radius changes, or when 10 or more game ticks have passed. After
         * invalidateCache the radius check alone forces a rebuild, because viewRadiusBlocks is
         * never below 16 and so never equals Integer.MIN_VALUE. The cache key is stored before the
         * pixel work, so an unavailable image waits for the next trigger.
         */
        private void rebuildCacheIfNeeded(@NotNull GUIContext context) {
            if (context.mc.level == null) {
                return;
            }
            int centerX = mapCenterX();
            int centerZ = mapCenterZ();
            int radius = viewRadiusBlocks();
            long gameTime = context.mc.level.getGameTime();
            boolean centerMoved = Math.abs(centerX - cachedCenterX) > 4
                    || Math.abs(centerZ - cachedCenterZ) > 4;
            if (!centerMoved && cachedRadius == radius && gameTime - cachedGameTime < 10L) {
                return;
            }
            cachedCenterX = centerX;
            cachedCenterZ = centerZ;
            cachedRadius = radius;
            cachedGameTime = gameTime;
            // The visible area is requested before the snapshot is read, and the snapshot is used
            // as it currently is. Cells without a color are written as 0 for this pass, and the
            // 10-tick limit repaints them on a later rebuild.
            ClientTerrainMapSources.requestVisibleArea(centerX, centerZ, radius);
            TerrainMapColorCache terrainCache = ClientTerrainMapSources.snapshot().orElse(null);
            DynamicTexture texture = ensureTerrainTexture(context);
            NativeImage image = texture.getPixels();
            if (image == null) {
                return;
            }
            for (int py = 0; py < CACHE_SIZE; py++) {
                // Samples at texel centers: 96 texels span 2 x radius blocks, so at radius 1000
                // each texel covers about 20.8 blocks, and texel 0 samples about 989.6 blocks
                // before the center.
                double nz = ((py + 0.5) / CACHE_SIZE) - 0.5;
                for (int px = 0; px < CACHE_SIZE; px++) {
                    double nx = ((px + 0.5) / CACHE_SIZE) - 0.5;
                    int worldX = centerX + (int) Math.round(nx * 2.0 * radius);
                    int worldZ = centerZ + (int) Math.round(nz * 2.0 * radius);
                    image.setPixelRGBA(px, py, toNativeImageColor(sampleColor(terrainCache, worldX, worldZ)));
                }
            }
            texture.upload();
        }

        /**
         * The color comes from the terrain snapshot when it has one for the block, otherwise 0.
         * The same 0 is used when no snapshot exists.
         */
        private int sampleColor(TerrainMapColorCache terrainCache, int worldX, int worldZ) {
            if (terrainCache != null) {
                OptionalInt cachedColor = terrainCache.colorAt(worldX, worldZ);
                if (cachedColor.isPresent()) {
                    return cachedColor.getAsInt();
                }
            }
            return 0x00000000;
        }

        /**
         * Stretches the whole 96x96 texture over the square frame, not the clipped element, so
         * terrain lines up with the pixel-to-world mapping in targetFromMouse.
         */
        private void drawTerrain(@NotNull GUIContext context, @NotNull MapFrame frame) {
            if (terrainTextureLocation == null) {
                return;
            }
            context.graphics.blit(
                    terrainTextureLocation,
                    frame.x(),
                    frame.y(),
                    frame.size(),
                    frame.size(),
                    0.0f,
                    0.0f,
                    CACHE_SIZE,
                    CACHE_SIZE,
                    CACHE_SIZE,
                    CACHE_SIZE
            );
        }

        /**
         * Created once per element and registered with the texture manager under a name that
         * includes this element's identity hash. The returned location is what drawTerrain blits
         * from.
         */
        private @NotNull DynamicTexture ensureTerrainTexture(@NotNull GUIContext context) {
            if (terrainTexture != null) {
                return terrainTexture;
            }
            terrainTexture = new DynamicTexture(CACHE_SIZE, CACHE_SIZE, true);
            terrainTextureLocation = context.mc.getTextureManager().register(
                    "taov_weapons_tactical_map_" + System.identityHashCode(this),
                    terrainTexture
            );
            return terrainTexture;
        }

        /**
         * A registered texture is disposed through the texture manager's release. close is called
         * directly only on a texture that never got a location. Both fields are cleared
         * afterwards, so a second call does nothing.
         */
        private void closeTerrainTexture() {
            if (terrainTextureLocation != null) {
                Minecraft.getInstance().getTextureManager().release(terrainTextureLocation);
            } else if (terrainTexture != null) {
                terrainTexture.close();
            }
            terrainTexture = null;
            terrainTextureLocation = null;
        }

        /**
         * Swaps the red and blue bytes and keeps alpha and green, giving the byte order
         * NativeImage.setPixelRGBA takes. For example, 0xFF112233 becomes 0xFF332211.
         */
        private static int toNativeImageColor(int argb) {
            int alpha = argb >>> 24 & 0xFF;
            int red = argb >>> 16 & 0xFF;
            int green = argb >>> 8 & 0xFF;
            int blue = argb & 0xFF;
            return alpha << 24 | blue << 16 | green << 8 | red;
        }

        /**
         * Three lines per axis at quarter points of the frame. With a 253-pixel frame they fall
         * 63, 126 and 189 pixels from its edge, because of integer division.
         */
        private void drawGrid(@NotNull GUIContext context, @NotNull MapFrame frame) {
            for (int i = 1; i < 4; i++) {
                int gx = frame.x() + i * frame.size() / 4;
                int gy = frame.y() + i * frame.size() / 4;
                context.graphics.fill(gx, frame.y(), gx + 1, frame.y() + frame.size(), MAP_GRID);
                context.graphics.fill(frame.x(), gy, frame.x() + frame.size(), gy + 1, MAP_GRID);
            }
        }

        /**
         * Projects the anchor into the frame using the unrounded view center, and skips it when it
         * is more than one view radius away on either axis. The cross is 9 pixels wide and 1 pixel
         * thick.
         */
        private void drawAnchor(@NotNull GUIContext context, @NotNull MapFrame frame) {
            double dx = (latestAnchorWorldX - viewCenterX) / viewRadiusBlocks();
            double dz = (latestAnchorWorldZ - viewCenterZ) / viewRadiusBlocks();
            if (Math.abs(dx) > 1.0D || Math.abs(dz) > 1.0D) {
                return;
            }
            int cx = frame.x() + (int) Math.round((dx * 0.5 + 0.5) * frame.size());
            int cy = frame.y() + (int) Math.round((dz * 0.5 + 0.5) * frame.size());
            context.graphics.fill(cx - 4, cy, cx + 5, cy + 1, ANCHOR_COLOR);
            context.graphics.fill(cx, cy - 4, cx + 1, cy + 5, ANCHOR_COLOR);
        }

        /**
         * Same projection as the anchor. The target cross is 11 pixels across and 3 pixels thick,
         * so it stays visible when both crosses overlap.
         */
        private void drawTarget(@NotNull GUIContext context, @NotNull MapFrame frame) {
            if (!blockEntity.targetValid()) {
                return;
            }
            BlockPos target = blockEntity.targetPos();
            double dx = (target.getX() - viewCenterX) / viewRadiusBlocks();
            double dz = (target.getZ() - viewCenterZ) / viewRadiusBlocks();
            if (Math.abs(dx) > 1.0D || Math.abs(dz) > 1.0D) {
                return;
            }
            int tx = frame.x() + (int) Math.round((dx * 0.5 + 0.5) * frame.size());
            int ty = frame.y() + (int) Math.round((dz * 0.5 + 0.5) * frame.size());
            int color = TARGET_COLOR;
            context.graphics.fill(tx - 5, ty - 1, tx + 6, ty + 2, color);
            context.graphics.fill(tx - 1, ty - 5, tx + 2, ty + 6, color);
        }

        /**
         * Pings that are not active at the current game tick, or have a radius of zero or less,
         * are skipped. A ping counts as visible while its ring could still reach the frame.
         * Example: radius 100 at view radius 1000 gives a ratio of 0.1, so centers up to 1.1 radii
         * away still draw, with a pixel radius of 0.1 x 253 / 2, about 12.65.
         */
        private void drawPings(@NotNull GUIContext context, @NotNull MapFrame frame) {
            long gameTick = context.mc.level == null ? openedGameTick : context.mc.level.getGameTime();
            int radiusBlocks = viewRadiusBlocks();
            for (TacticalMapPing ping : blockEntity.pings()) {
                if (!ping.activeAt(gameTick) || ping.radius() <= 0.0D) {
                    continue;
                }
                double dx = (ping.x() - viewCenterX) / radiusBlocks;
                double dz = (ping.z() - viewCenterZ) / radiusBlocks;
                double radiusRatio = ping.radius() / radiusBlocks;
                if (Math.abs(dx) > 1.0D + radiusRatio || Math.abs(dz) > 1.0D + radiusRatio) {
                    continue;
                }
                int cx = frame.x() + (int) Math.round((dx * 0.5 + 0.5) * frame.size());
                int cy = frame.y() + (int) Math.round((dz * 0.5 + 0.5) * frame.size());
                double pixelRadius = Math.max(1.0D, radiusRatio * frame.size() * 0.5D);
                drawRing(context, cx, cy, pixelRadius, ping.color());
            }
        }

        /**
         * The segment count roughly matches the circumference in pixels, kept between 24 and 192.
         * A 12.65-pixel ring gets ceil(79.5) = 80 segments. The loop ends at angle 2 pi, which
         * closes the ring on its starting point.
         */
        private void drawRing(@NotNull GUIContext context, int cx, int cy, double radius, int color) {
            int segments = Math.max(24, Math.min(192, (int) Math.ceil(radius * Math.PI * 2.0D)));
            int previousX = cx + (int) Math.round(radius);
            int previousY = cy;
            for (int i = 1; i <= segments; i++) {
                double angle = Math.PI * 2.0D * i / segments;
                int x = cx + (int) Math.round(Math.cos(angle) * radius);
                int y = cy + (int) Math.round(Math.sin(angle) * radius);
                drawThinLine(context, previousX, previousY, x, y, color);
                previousX = x;
                previousY = y;
            }
        }

        /**
         * Integer line stepping with a shared error term. A single step can move in both x and y,
         * and each pixel is filled as a 1x1 rectangle until the endpoint is reached.
         */
        private void drawThinLine(@NotNull GUIContext context, int x0, int y0, int x1, int y1, int color) {
            int dx = Math.abs(x1 - x0);
            int sx = x0 < x1 ? 1 : -1;
            int dy = -Math.abs(y1 - y0);
            int sy = y0 < y1 ? 1 : -1;
            int error = dx + dy;
            while (true) {
                context.graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
                if (x0 == x1 && y0 == y1) {
                    return;
                }
                int twiceError = 2 * error;
                if (twiceError >= dy) {
                    error += dy;
                    x0 += sx;
                }
                if (twiceError <= dx) {
                    error += dx;
                    y0 += sy;
                }
            }
        }

        /**
         * Shows at most 8 entries, so the panel height is 6 + 9 per line with a floor of 14; 8
         * entries give 78 pixels. When several values share a key, the last one wins in the map.
         * An entry with no value uses an empty snapshot for that entry.
         */
        private void drawInfo(@NotNull GUIContext context, int x, int y) {
            List<TelemetryEntryConfig> entries = blockEntity.displayEntries();
            int lines = Math.min(entries.size(), 8);
            int panelWidth = 100;
            int panelHeight = Math.max(14, 6 + lines * 9);
            context.graphics.fill(x + 4, y + 4, x + 4 + panelWidth, y + 4 + panelHeight, INFO_BACKGROUND);
            if (entries.isEmpty()) {
                context.graphics.drawString(
                        context.mc.font,
                        TaovWeapons.UI_TEXT.text("tactical_map.overlay.empty").getString(),
                        x + 8,
                        y + 8,
                        INFO_MUTED,
                        false
                );
                return;
            }
            Map<String, TelemetryValueSnapshot> byKey = new LinkedHashMap<>();
            blockEntity.displayValues().forEach(snapshot -> byKey.put(snapshot.key(), snapshot));
            int rowY = y + 8;
            for (int i = 0; i < lines; i++) {
                TelemetryEntryConfig entry = entries.get(i);
                TelemetryValueSnapshot value = byKey.getOrDefault(entry.key(), TelemetryValueSnapshot.empty(entry));
                context.graphics.drawString(
                        context.mc.font,
                        entry.key() + ":" + value.formattedValue(),
                        x + 8,
                        rowY,
                        INFO_TEXT,
                        false
                );
                rowY += 9;
            }
        }

        /**
         * The cache key, target placement and marker fallback use these rounded centers; drawing
         * projection uses the raw doubles.
         */
        private int mapCenterX() {
            return (int) Math.round(viewCenterX);
        }

        private int mapCenterZ() {
            return (int) Math.round(viewCenterZ);
        }

        /**
         * Uses the WORLD_SURFACE height when the client has the chunk loaded. Otherwise it falls
         * back to the anchor's rounded Y, so an unloaded target takes the map block's height.
         */
        private int sampleHeight(int worldX, int worldZ) {
            if (player.level().hasChunk(SectionPos.blockToSectionCoord(worldX), SectionPos.blockToSectionCoord(worldZ))) {
                return player.level().getHeight(Heightmap.Types.WORLD_SURFACE, worldX, worldZ);
            }
            return (int) Math.round(latestAnchorWorldY);
        }

        private static int shade(int rgb, int amount) {
            int r = Math.max(0, Math.min(255, ((rgb >> 16) & 0xFF) + amount));
            int g = Math.max(0, Math.min(255, ((rgb >> 8) & 0xFF) + amount));
            int b = Math.max(0, Math.min(255, (rgb & 0xFF) + amount));
            return (r << 16) | (g << 8) | b;
        }

        /**
         * Subtracting the delta makes the terrain follow the cursor: dragging right moves the
         * center west. At radius 1000 with a 253-pixel frame, each pixel is about 7.9 blocks.
         */
        private void panByPixels(float deltaX, float deltaY) {
            MapFrame frame = mapFrame();
            double blocksPerPixel = (viewRadiusBlocks() * 2.0D) / Math.max(1, frame.size());
            viewCenterX -= deltaX * blocksPerPixel;
            viewCenterZ -= deltaY * blocksPerPixel;
            clampViewCenterToAnchor();
            viewEdited = true;
            invalidateCache();
        }

        /**
         * Keeps the world point under the cursor fixed. Example: center 0, radius 1000 and cursor
         * at nx 0.5 gives point 500; zooming in by 1.25 makes the radius 800, so the new center is
         * 500 - 0.5 x 800 = 100. The clamp that follows can move that point when the offset limit
         * is hit.
         */
        private void zoomAt(float mouseX, float mouseY, double factor) {
            MapFrame frame = mapFrame();
            double nx = normalizedX(mouseX, frame);
            double nz = normalizedZ(mouseY, frame);
            double beforeX = viewCenterX + nx * viewRadiusBlocks();
            double beforeZ = viewCenterZ + nz * viewRadiusBlocks();
            localZoom = TacticalMapViewState.clampZoom(localZoom * factor);
            double radius = viewRadiusBlocks();
            viewCenterX = beforeX - nx * radius;
            viewCenterZ = beforeZ - nz * radius;
            clampViewCenterToAnchor();
            viewEdited = true;
            invalidateCache();
        }

        private int viewRadiusBlocks() {
            return Math.max(MIN_VIEW_RADIUS_BLOCKS, (int) Math.round(MAX_VIEW_RADIUS_BLOCKS / localZoom));
        }

        /**
         * The frame is a square whose side is the larger element dimension, centered on the
         * element, so it overflows the shorter axis. A 253x194 element gives a 253-pixel square
         * starting 29 pixels above the element top, and the scissor crops the overflow.
         */
        private @NotNull MapFrame mapFrame() {
            int x = Math.round(getPositionX());
            int y = Math.round(getPositionY());
            int width = Math.max(1, Math.round(getSizeWidth()));
            int height = Math.max(1, Math.round(getSizeHeight()));
            int size = Math.max(width, height);
            int frameX = x + (width - size) / 2;
            int frameY = y + (height - size) / 2;
            return new MapFrame(frameX, frameY, size, x, y, width, height);
        }

        /**
         * Maps the frame's left edge to -1, its center to 0 and its right edge to +1. The divisor
         * is kept at least 1 to avoid dividing by zero.
         */
        private double normalizedX(float mouseX, @NotNull MapFrame frame) {
            return (((mouseX - frame.x()) / Math.max(1.0D, frame.size())) - 0.5) * 2.0;
        }

        private double normalizedZ(float mouseY, @NotNull MapFrame frame) {
            return (((mouseY - frame.y()) / Math.max(1.0D, frame.size())) - 0.5) * 2.0;
        }

        /**
         * Server views store offsets from the anchor rather than world centers, so the applied
         * view keeps following a moving block.
         */
        private void applyServerView(@NotNull TacticalMapViewState view) {
            appliedServerView = view;
            viewCenterX = latestAnchorWorldX + view.offsetX();
            viewCenterZ = latestAnchorWorldZ + view.offsetZ();
            localZoom = view.zoom();
            invalidateCache();
        }

        /**
         * Runs at most once and only after a local pan or zoom. The center is turned back into an
         * offset clamped to ±1000 and rounded to whole blocks, and the command is sent only if the
         * result differs from the stored view.
         */
        private void syncViewOnClose() {
            if (closeSynced || !viewEdited) {
                return;
            }
            closeSynced = true;
            updateAnchorWorld(0.0f);
            TacticalMapViewState view = new TacticalMapViewState(
                    (int) Math.round(clampOffset(viewCenterX - latestAnchorWorldX)),
                    (int) Math.round(clampOffset(viewCenterZ - latestAnchorWorldZ)),
                    localZoom
            );
            if (!view.equals(blockEntity.mapView())) {
                LdLibCommandBridge.invoke(blockEntity, player, TacticalMapBlockEntity.SET_MAP_VIEW, view);
            }
        }

        private void updateAnchorWorld(float partialTick) {
            Vector3d anchor = resolveAnchorWorld(partialTick);
            latestAnchorWorldX = anchor.x();
            latestAnchorWorldY = anchor.y();
            latestAnchorWorldZ = anchor.z();
        }

        /**
         * Transforms the block center through the physics render view when one is present and
         * available. Otherwise it returns the untransformed block center, including when there is
         * no client level.
         */
        private @NotNull Vector3d resolveAnchorWorld(float partialTick) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null) {
                try {
                    Optional<PhysicsRenderView> maybeRender = SynaxisClientPhysics.readRender(
                            minecraft.level,
                            blockEntity.getBlockPos(),
                            partialTick
                    );
                    if (maybeRender.isPresent()) {
                        PhysicsRenderView renderView = maybeRender.get();
                        if (renderView.available()) {
                            return renderView.modelToWorldPosition(modelBlockCenter(), new Vector3d());
                        }
                    }
                } catch (RuntimeException | LinkageError ignored) {
                    // Keep the model-space fallback when the physics client bridge is unavailable.
                }
            }
            return modelBlockCenter();
        }

        /**
         * Center of the block cell, which is used both as the model-space point and as the
         * fallback anchor.
         */
        private @NotNull Vector3d modelBlockCenter() {
            BlockPos pos = blockEntity.getBlockPos();
            return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }

        /**
         * Keeps the view center within 1000 blocks of the anchor on each axis separately. For
         * example, an offset of 1400 is pulled back to 1000.
         */
        private void clampViewCenterToAnchor() {
            viewCenterX = latestAnchorWorldX + clampOffset(viewCenterX - latestAnchorWorldX);
            viewCenterZ = latestAnchorWorldZ + clampOffset(viewCenterZ - latestAnchorWorldZ);
        }

        /**
         * Resetting the key to its sentinels makes the next draw repaint the texture.
         */
        private void invalidateCache() {
            cachedCenterX = Integer.MIN_VALUE;
            cachedCenterZ = Integer.MIN_VALUE;
            cachedRadius = Integer.MIN_VALUE;
            cachedGameTime = Long.MIN_VALUE;
        }

        private static double clampOffset(double value) {
            return Math.max(-MAX_VIEW_RADIUS_BLOCKS, Math.min(MAX_VIEW_RADIUS_BLOCKS, value));
        }

        /**
         * x, y and size describe the drawn square; the clip fields are the element bounds.
         * contains tests the bounds with inclusive edges, so input is accepted anywhere on the
         * visible canvas.
         */
        private record MapFrame(int x, int y, int size, int clipX, int clipY, int clipWidth, int clipHeight) {
            private boolean contains(float mouseX, float mouseY) {
                return mouseX >= clipX
                        && mouseX <= clipX + clipWidth
                        && mouseY >= clipY
                        && mouseY <= clipY + clipHeight;
            }
        }
    }

}
