/*
 * Builds the client-side manager screen for secondary cannon controllers with LowDragLib2, and
 * turns each button press into a serverbound action payload. render creates a ManagerPanel root.
 * On every screen tick the panel compares its rendered version with
 * SecondaryCannonManagerClientState and rebuilds the controller list and blacklist overlay only
 * when that version has changed. State that must outlive a rebuild (selected controller, scroll
 * positions, pending overlay restore) lives in the client state cache, and send updates it after
 * each packet. The blacklist overlay covers the whole panel and is shown only while the current
 * view carries a blacklist.
 */
package com.brabefen.taov.weapons.content.autocannon.manager;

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
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;
import com.brabefen.taov.weapons.infrastructure.network.ServerboundSecondaryCannonManagerActionPayload;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

final class SecondaryCannonManagerUiRenderer {

    /**
     * Shared by rows, labels and buttons, so every control in a row has the same 18-unit height.
     */
    private static final float ROW_HEIGHT = 18;
    private static final int TEXT = 0x202020;
    private static final int MUTED = 0x666666;
    private static final UUID NONE = new UUID(0L, 0L);

    private SecondaryCannonManagerUiRenderer() {
    }

    /**
     * The holder supplies only the player that the ModularUI is bound to. All displayed data comes
     * from SecondaryCannonManagerClientState on later ticks.
     */
    static ModularUI render(@NotNull HeldItemUIMenuType.HeldItemUIHolder holder) {
        var root = new ManagerPanel();
        root.setId("secondary_cannon_manager_root");
        TaovWeaponUiStyles.attach(root);
        root.layout(style -> {
            style.width(310);
            style.height(216);
            style.paddingAll(5);
            style.flexDirection(FlexDirection.COLUMN);
            style.alignItems(AlignItems.STRETCH);
            style.gapAll(3);
        });
        // The root is wrapped with the merged stylesheet that StylesheetManager provides;
        // TaovWeaponUiStyles.attach above adds this mod's styles to the root itself.
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))), holder.player);
    }

    /**
     * Root element of the screen. The blacklist scroller is created here but is not added at
     * construction; rebuildBlacklist places it inside the overlay each time the overlay is filled.
     */
    private static final class ManagerPanel extends UIElement {
        private final ScrollerView controllers = scroller("manager_controllers");
        private final UIElement overlay = new UIElement();
        private final ScrollerView blacklist = scroller("manager_blacklist");
        /**
         * Starts at Long.MIN_VALUE so the first screenTick rebuilds unless the client state
         * reports exactly that value.
         */
        private long renderedVersion = Long.MIN_VALUE;
        /**
         * Set when an OPEN_BLACKLIST request is sent automatically to restore the overlay, and
         * cleared in rebuild once a view with a blacklist arrives. This stops screenTick from
         * resending the request on every tick while the reply is pending.
         */
        private boolean restoreRequested;

        private ManagerPanel() {
            var header = row("manager_header");
            var title = label("Secondary Cannon Cluster", TEXT);
            title.layout(style -> style.flex(1));
            var refresh = button("Refresh");
            refresh.setOnClick(event -> send(Action.REFRESH_CONTROLLERS, NONE, 0L));
            header.addChildren(title, refresh);
            controllers.layout(style -> style.flex(1));
            // Both listeners store the normalized scroll position in the cache, so rebuild and
            // rebuildBlacklist can reapply it after they replace the scroller contents.
            controllers.verticalScroller.setOnValueChanged(value -> SecondaryCannonManagerClientState.cache().controllerScroll = controllers.verticalScroller.getNormalizedValue());
            blacklist.verticalScroller.setOnValueChanged(value -> SecondaryCannonManagerClientState.cache().blacklistScroll = blacklist.verticalScroller.getNormalizedValue());
            // Only the header, controller list and overlay are direct children. The overlay is
            // added last, after the other two.
            addChildren(header, controllers, configureOverlay());
        }

        @Override
        public void screenTick() {
            super.screenTick();
            // Rebuilding only on a version change keeps the rows, their click handlers and the
            // scroll state untouched between updates.
            if (renderedVersion != SecondaryCannonManagerClientState.version()) {
                renderedVersion = SecondaryCannonManagerClientState.version();
                rebuild();
            }
            var view = SecondaryCannonManagerClientState.view();
            var cache = SecondaryCannonManagerClientState.cache();
            // First restore path. The flag is cleared before sending so the request goes out once,
            // and the early return skips the second check in the same tick.
            if (cache.restoredOverlayNeedsOpen && cache.selectedController != null) {
                cache.restoredOverlayNeedsOpen = false;
                restoreRequested = true;
                send(Action.OPEN_BLACKLIST, cache.selectedController, 0L);
                return;
            }
            // Second restore path. If the view has no blacklist but the remembered controller is
            // still listed, the overlay is requested again, once. If that controller is no longer
            // in the list, nothing is sent.
            if (!restoreRequested && view != null && view.blacklist() == null && cache.selectedController != null
                    && view.controllers().stream().anyMatch(row -> row.id().equals(cache.selectedController))) {
                restoreRequested = true;
                send(Action.OPEN_BLACKLIST, cache.selectedController, 0L);
            }
        }

        /**
         * The overlay starts hidden. Visibility and display are always switched together, here and
         * in rebuild, so a hidden overlay is neither drawn nor given layout space.
         */
        private UIElement configureOverlay() {
            overlay.setId("manager_blacklist_overlay");
            overlay.addClass("__taov_weapon_ui_window__");
            overlay.layout(style -> {
                style.positionType(TaffyPosition.ABSOLUTE);
                style.left(0);
                style.top(0);
                style.widthPercent(100);
                style.heightPercent(100);
                style.paddingAll(10);
                style.flexDirection(FlexDirection.COLUMN);
                style.alignItems(AlignItems.STRETCH);
                style.gapAll(3);
            });
            overlay.setVisible(false);
            overlay.setDisplay(false);
            // Keeps interaction events from propagating beyond the overlay while it covers the
            // controller rows.
            overlay.stopInteractionEventsPropagation();
            overlay.addEventListener("keyDown", event -> {
                // Escape closes the blacklist overlay
                if (event.keyCode == 256) {
                    send(Action.CLOSE_BLACKLIST, NONE, 0L);
                    event.stopImmediatePropagation();
                }
            });
            return overlay;
        }

        /**
         * Replaces every controller row with rows from the current view; a null view or an empty
         * list shows a hint label instead. Showing the overlay also clears restoreRequested, so if
         * a later view drops the blacklist, screenTick can request it again.
         */
        private void rebuild() {
            var view = SecondaryCannonManagerClientState.view();
            controllers.clearAllScrollViewChildren();
            if (view == null || view.controllers().isEmpty()) {
                controllers.addScrollViewChild(label("No controllers. Press Refresh.", MUTED));
            } else {
                view.controllers().forEach(value -> controllers.addScrollViewChild(controllerRow(value)));
            }
            if (view != null && view.blacklist() != null) {
                restoreRequested = false;
                overlay.setVisible(true);
                overlay.setDisplay(true);
                rebuildBlacklist(view.blacklist());
            } else {
                overlay.setVisible(false);
                overlay.setDisplay(false);
            }
            // The saved position is applied after the rows are re-added, so it maps onto the new
            // content.
            controllers.verticalScroller.setNormalizedValue(SecondaryCannonManagerClientState.cache().controllerScroll, false);
        }

        /**
         * Every button in the row sends this controller's id with value 0. Blacklist goes through
         * send, which also records the id as the selected controller.
         */
        private UIElement controllerRow(SecondaryCannonManagerView.ControllerRow value) {
            var row = row("manager_controller_" + value.id());
            var summary = label(value.deviceName() + "  " + (value.online() ? "Online" : "Unavailable"), value.online() ? TEXT : MUTED);
            summary.layout(style -> style.flex(1));
            var open = button("Open");
            open.setOnClick(event -> send(Action.OPEN_CONTROLLER, value.id(), 0L));
            var locate = button("Locate");
            locate.setOnClick(event -> send(Action.HIGHLIGHT_CONTROLLER, value.id(), 0L));
            var block = button("Blacklist");
            block.setOnClick(event -> send(Action.OPEN_BLACKLIST, value.id(), 0L));
            row.addChildren(summary, open, locate, block);
            return row;
        }

        /**
         * Clears the overlay and re-adds the current-target row, the bulk row and the same
         * blacklist scroller, so repeated rebuilds reattach the scroller instead of adding copies.
         */
        private void rebuildBlacklist(SecondaryCannonManagerView.BlacklistView value) {
            overlay.clearAllChildren();
            var current = row("manager_blacklist_current");
            var summary = label("Current: " + titleCase(value.currentKind()), TEXT);
            summary.layout(style -> style.flex(1));
            var ignore = button("Ignore");
            // Ignore and Locate send the view's targetRevision as the value. Prune and Clear All
            // below send revision instead.
            ignore.setOnClick(event -> send(Action.IGNORE_CURRENT, value.controllerId(), value.targetRevision()));
            var locate = button("Locate");
            locate.setOnClick(event -> send(Action.HIGHLIGHT_CURRENT, value.controllerId(), value.targetRevision()));
            // Ignore and Locate appear only when currentKind is exactly "provider". Any other
            // kind, including the record's default "none", hides both.
            boolean providerTarget = "provider".equals(value.currentKind());
            ignore.setVisible(providerTarget);
            ignore.setDisplay(providerTarget);
            locate.setVisible(providerTarget);
            locate.setDisplay(providerTarget);
            var close = button("X");
            // send clears the selection, the last blacklist and the restore flag for any
            // CLOSE_BLACKLIST, whatever controller id is passed.
            close.setOnClick(event -> send(Action.CLOSE_BLACKLIST, value.controllerId(), 0L));
            current.addChildren(summary, ignore, locate, close);
            var bulk = row("manager_blacklist_bulk");
            var refresh = button("Refresh All");
            refresh.setOnClick(event -> send(Action.REFRESH_BLACKLIST, value.controllerId(), 0L));
            var prune = button("Prune");
            prune.setOnClick(event -> send(Action.PRUNE_BLACKLIST, value.controllerId(), value.revision()));
            var clear = button("Clear All");
            clear.setOnClick(event -> send(Action.CLEAR_BLACKLIST, value.controllerId(), value.revision()));
            bulk.addChildren(refresh, prune, clear);
            blacklist.clearAllScrollViewChildren();
            blacklist.layout(style -> style.flex(1));
            if (value.entries().isEmpty()) {
                blacklist.addScrollViewChild(label("No entries", MUTED));
            } else {
                value.entries().forEach(entry -> blacklist.addScrollViewChild(blacklistRow(value, entry)));
            }
            overlay.addChildren(current, bulk, blacklist);
            // Restores the saved blacklist scroll after the entries are in place, as rebuild does
            // for controllers.
            blacklist.verticalScroller.setNormalizedValue(SecondaryCannonManagerClientState.cache().blacklistScroll, false);
        }

        /**
         * One row per entry. Each action carries the owner's controller id plus the entry serial
         * as the value. Locate is shown only for status "live", so the record's default
         * "unchecked" hides it.
         */
        private UIElement blacklistRow(SecondaryCannonManagerView.BlacklistView owner, SecondaryCannonManagerView.BlacklistRow value) {
            var row = row("manager_blacklist_" + value.serial());
            var summary = label("#" + value.serial() + "  " + titleCase(value.status()), TEXT);
            summary.layout(style -> style.flex(1));
            var locate = button("Locate");
            locate.setOnClick(event -> send(Action.HIGHLIGHT_BLACKLIST_ENTRY, owner.controllerId(), value.serial()));
            boolean canLocate = "live".equals(value.status());
            locate.setVisible(canLocate);
            locate.setDisplay(canLocate);
            var refresh = button("Refresh");
            refresh.setOnClick(event -> send(Action.REFRESH_BLACKLIST_ENTRY, owner.controllerId(), value.serial()));
            var remove = button("Remove");
            remove.setOnClick(event -> send(Action.REMOVE_BLACKLIST_ENTRY, owner.controllerId(), value.serial()));
            row.addChildren(summary, locate, refresh, remove);
            return row;
        }
    }

    /**
     * The horizontal bar is hidden and the vertical bar is 4 wide. The content container is a
     * column with auto height, so it grows with its children and scrolls once they exceed the
     * view.
     */
    private static ScrollerView scroller(String id) {
        var view = new ScrollerView();
        view.setId(id);
        view.addClass("__taov_weapon_ui_value__");
        view.viewContainer(container -> container.layout(style -> {
            style.widthPercent(100);
            style.heightAuto();
            style.flexDirection(FlexDirection.COLUMN);
            style.gapAll(2);
        }));
        view.horizontalScroller(scroller -> scroller.setDisplay(false));
        view.verticalScroller(scroller -> scroller.layout(style -> {
            style.width(4);
            style.heightPercent(100);
        }));
        return view;
    }

    /**
     * flexShrink(0) keeps each row at ROW_HEIGHT inside the scroller's column, instead of letting
     * rows shrink when many are present.
     */
    private static UIElement row(String id) {
        return new UIElement().setId(id).layout(style -> {
            style.widthPercent(100);
            style.height(ROW_HEIGHT);
            style.flexDirection(FlexDirection.ROW);
            style.alignItems(AlignItems.CENTER);
            style.justifyContent(AlignContent.START);
            style.gapAll(3);
            style.flexShrink(0);
        });
    }

    /**
     * Fixed height with adaptive sizing off and HOVER_ROLL wrapping, so long text stays on one
     * line and, going by the wrap mode's name, rolls on hover.
     */
    private static Label label(String value, int color) {
        var label = new Label();
        label.setText(Component.literal(value));
        label.layout(style -> style.height(ROW_HEIGHT));
        label.textStyle(style -> style.adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1)
                .textColor(color)
                .textShadow(false)
                .fontSize(8)
                .textAlignHorizontal(Horizontal.LEFT)
                .textAlignVertical(Vertical.CENTER));
        return label;
    }

    /**
     * Auto width with horizontal padding fits each button to its caption. flexShrink(0) stops a
     * long flex-1 label from squeezing the buttons in its row.
     */
    private static Button button(String value) {
        var button = new Button();
        button.setText(Component.literal(value));
        button.textStyle(style -> style.textColor(0xE8F4FF).textShadow(false).fontSize(8));
        button.layout(style -> {
            style.widthAuto();
            style.height(ROW_HEIGHT);
            style.paddingHorizontal(4);
            style.paddingVertical(0);
            style.flexShrink(0);
        });
        return button;
    }

    /**
     * Null or blank becomes "None", and "non_body" is special-cased to "Non-body". Otherwise only
     * the first character is uppercased: "live" gives "Live", while an underscore elsewhere, as in
     * "a_b", stays as "A_b".
     */
    private static String titleCase(String value) {
        if (value == null || value.isBlank()) {
            return "None";
        }
        if ("non_body".equals(value)) {
            return "Non-body";
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Does nothing when no view is loaded, since the payload needs the view's token. After
     * sending, it updates local state: OPEN_BLACKLIST remembers the controller; CLOSE_BLACKLIST
     * forgets it and clears the restore flag, so screenTick will not reopen the overlay;
     * OPEN_CONTROLLER closes the client session.
     */
    private static void send(Action action, java.util.UUID controller, long value) {
        var view = SecondaryCannonManagerClientState.view();
        if (view == null) {
            return;
        }
        PacketDistributor.sendToServer(new ServerboundSecondaryCannonManagerActionPayload(
                view.token(), action.network, controller, value));
        if (action == Action.OPEN_BLACKLIST) {
            SecondaryCannonManagerClientState.cache().selectedController = controller;
        } else if (action == Action.CLOSE_BLACKLIST) {
            SecondaryCannonManagerClientState.cache().selectedController = null;
            SecondaryCannonManagerClientState.cache().lastBlacklist = null;
            SecondaryCannonManagerClientState.cache().restoredOverlayNeedsOpen = false;
        }
        if (action == Action.OPEN_CONTROLLER) {
            SecondaryCannonManagerClientState.closeSession();
        }
    }

    /**
     * Maps each local action one-to-one onto the payload's action, which send writes into the
     * packet.
     */
    private enum Action {
        REFRESH_CONTROLLERS(ServerboundSecondaryCannonManagerActionPayload.Action.REFRESH_CONTROLLERS),
        OPEN_CONTROLLER(ServerboundSecondaryCannonManagerActionPayload.Action.OPEN_CONTROLLER),
        HIGHLIGHT_CONTROLLER(ServerboundSecondaryCannonManagerActionPayload.Action.HIGHLIGHT_CONTROLLER),
        OPEN_BLACKLIST(ServerboundSecondaryCannonManagerActionPayload.Action.OPEN_BLACKLIST),
        CLOSE_BLACKLIST(ServerboundSecondaryCannonManagerActionPayload.Action.CLOSE_BLACKLIST),
        IGNORE_CURRENT(ServerboundSecondaryCannonManagerActionPayload.Action.IGNORE_CURRENT),
        HIGHLIGHT_CURRENT(ServerboundSecondaryCannonManagerActionPayload.Action.HIGHLIGHT_CURRENT),
        REFRESH_BLACKLIST(ServerboundSecondaryCannonManagerActionPayload.Action.REFRESH_BLACKLIST),
        REFRESH_BLACKLIST_ENTRY(ServerboundSecondaryCannonManagerActionPayload.Action.REFRESH_BLACKLIST_ENTRY),
        PRUNE_BLACKLIST(ServerboundSecondaryCannonManagerActionPayload.Action.PRUNE_BLACKLIST),
        CLEAR_BLACKLIST(ServerboundSecondaryCannonManagerActionPayload.Action.CLEAR_BLACKLIST),
        HIGHLIGHT_BLACKLIST_ENTRY(ServerboundSecondaryCannonManagerActionPayload.Action.HIGHLIGHT_BLACKLIST_ENTRY),
        REMOVE_BLACKLIST_ENTRY(ServerboundSecondaryCannonManagerActionPayload.Action.REMOVE_BLACKLIST_ENTRY);

        private final ServerboundSecondaryCannonManagerActionPayload.Action network;

        Action(ServerboundSecondaryCannonManagerActionPayload.Action network) {
            this.network = network;
        }
    }
}
