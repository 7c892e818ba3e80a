/*
 * Builds the arcade main menu as a LowDragLib2 UI tree from the session's MainScreenPlan. The tree
 * has a header row with the title, one button per tab and the plan's header actions, followed by
 * the content of the selected tab. The root element rebuilds its children each screen tick on
 * which the plan's signature differs from the one seen at the last rebuild. Styling combines the
 * merged ore stylesheet with the local classes attached to the root.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.screen;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSession;
import com.brabefen.taov.arcade.infrastructure.client.presentation.MainHeaderAction;
import com.brabefen.taov.arcade.infrastructure.client.presentation.MainScreenPlan;
import com.brabefen.taov.arcade.infrastructure.client.presentation.MainTabRenderContext;
import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public final class ArcadeMainUiRenderer {

    /**
     * The root has a fixed size in GUI units; the header and content stretch across its width in a
     * column.
     */
    private static final float ROOT_WIDTH = 388.0F;
    private static final float ROOT_HEIGHT = 254.0F;
    private static final float HEADER_HEIGHT = 26.0F;
    private static final float ROW_HEIGHT = 22.0F;
    private static final int TEXT_COLOR = 0x202020;
    private static final int MUTED_COLOR = 0x555555;
    /**
     * Used for the message shown when no tab is available.
     */
    private static final int WARNING_COLOR = 0xA45A20;
    /**
     * Attached to the root element in its constructor.
     */
    private static final String LOCAL_STYLES = """
        .arcade-main-map-main {
          background: #253542;
        }
        .arcade-main-area {
          background: #465263;
        }
        .arcade-main-deploy-area {
          background: #5f874f;
        }
        .arcade-main-mount-free {
          background: #e8d06b;
        }
        .arcade-main-mount-busy {
          background: #b45b55;
        }
        .arcade-main-actor-own {
          background: #b6e36a;
        }
        .arcade-main-actor-neutral {
          background: #f3f3f3;
        }
        .arcade-main-small-panel {
          background: built-in(ui-ore:RECT);
          padding-all: 3;
        }
        """;

    private ArcadeMainUiRenderer() {
    }

    public static @NotNull ModularUI render(@NotNull Player player) {
        ArcadeMainRootElement root = new ArcadeMainRootElement(player);
        // Building before wrapping means the first frame already has children and lastSignature is
        // set.
        root.rebuild();
        return ModularUI.of(
            UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))),
            player
        );
    }

    private static @NotNull UIElement header(@NotNull MainScreenPlan plan) {
        var header = new UIElement()
            .setId("arcade_main_header")
            .addClass("preview_bg")
            .layout(layout -> {
                layout.widthPercent(100.0F);
                layout.height(HEADER_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(3.0F);
            });
        // flex 1 lets the title take the remaining row width, so the buttons line up at the right.
        var title = label(plan.title(), 0x202020, Horizontal.LEFT);
        title.layout(layout -> {
            layout.flex(1.0F);
            layout.height(16.0F);
        });
        header.addChild(title);
        for (var tab : plan.tabs()) {
            var button = textButton(tab.title(), 52.0F, () -> plan.tabSelector().accept(tab.id()));
            // The button of the selected tab is deactivated; if no tab id matches the selection,
            // every tab button stays active.
            boolean selected = plan.selectedTabId().filter(tab.id()::equals).isPresent();
            button.setActive(!selected);
            header.addChild(button);
        }
        for (var action : plan.headerActions()) {
            var button = textButton(action.label(), action.width(), action.action());
            button.setActive(action.active());
            if (action.style() == MainHeaderAction.Style.CONFIRM) {
                button.addClass("__confirm-button__");
            } else if (action.style() == MainHeaderAction.Style.REJECT) {
                button.addClass("__reject-button__");
            }
            header.addChild(button);
        }
        return header;
    }

    private static @NotNull UIElement content(@NotNull Player player, @NotNull MainScreenPlan plan) {
        // Picks the tab whose id matches the selection, otherwise the first tab: with tabs [a, b]
        // and selection "x", tab a is shown while the header leaves both buttons active.
        var selected = plan.selectedTabId()
            .flatMap(id -> plan.tabs().stream().filter(tab -> tab.id().equals(id)).findFirst())
            .orElseGet(() -> plan.tabs().isEmpty() ? null : plan.tabs().get(0));
        // Only an empty tab list reaches this message page.
        if (selected == null) {
            return messagePage(TaovArcade.UI_TEXT.text("main.message.no_active_panel"));
        }
        ClientViewStore store = ArcadeClientSession.store();
        // The store and services are read fresh on each rebuild, so the tab renderer sees current
        // session state.
        return selected.renderer().render(new MainTabRenderContext(player, store, ArcadeClientSession.services()));
    }

    private static @NotNull UIElement messagePage(@NotNull Component text) {
        var page = new UIElement()
            .setId("arcade_main_empty_page")
            .addClass("preview_bg")
            .layout(layout -> {
                layout.widthPercent(100.0F);
                layout.heightPercent(100.0F);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.paddingAll(8.0F);
            });
        page.addChild(message(text, WARNING_COLOR));
        return page;
    }

    private static @NotNull Label message(@NotNull Component text, int color) {
        var label = label(text, color, Horizontal.LEFT);
        label.layout(layout -> {
            layout.widthPercent(100.0F);
            layout.height(18.0F);
        });
        return label;
    }

    private static @NotNull Label label(@NotNull Component text, int color, @NotNull Horizontal horizontal) {
        var label = new Label();
        label.setText(text);
        label.textStyle(style -> {
            // Turning off adaptive sizing keeps each label at the size its layout gives it, and
            // the hidden overflow below clips text to those bounds.
            style.adaptiveWidth(false);
            style.adaptiveHeight(false);
            style.textWrap(TextWrap.HOVER_ROLL);
            style.rollSpeed(1.0F);
            style.textColor(color);
            style.textShadow(false);
            style.fontSize(8.0F);
            style.textAlignHorizontal(horizontal);
            style.textAlignVertical(Vertical.CENTER);
        });
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    private static @NotNull Button textButton(@NotNull Component text, float width, @NotNull Runnable action) {
        var button = new Button();
        button.setText(text);
        button.setOnClick(event -> action.run());
        button.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
            // flexShrink 0 keeps each button at its declared width when the header is crowded, so
            // the flexible title shrinks instead.
            layout.flexShrink(0.0F);
        });
        return button;
    }

    private static final class ArcadeMainRootElement extends UIElement {

        private final Player player;
        /**
         * Never compared before it is set, because render() calls rebuild() before any screen
         * tick.
         */
        private String lastSignature = "";

        private ArcadeMainRootElement(@NotNull Player player) {
            this.player = player;
            setId("arcade_main_root");
            addLocalStylesheet(ArcadeMainUiRenderer.LOCAL_STYLES);
            addClass("panel_bg");
            layout(layout -> {
                layout.width(ROOT_WIDTH);
                layout.height(ROOT_HEIGHT);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(4.0F);
            });
        }

        private void rebuild() {
            MainScreenPlan plan = ArcadeClientSession.mainScreenPlan();
            // Clearing first stops repeated rebuilds from stacking duplicate headers and pages.
            clearAllChildren();
            addChildren(
                ArcadeMainUiRenderer.header(plan),
                ArcadeMainUiRenderer.content(this.player, plan)
            );
            this.lastSignature = plan.signature();
        }

        @Override
        public void screenTick() {
            // The base tick runs before the signature check, so base behaviour is kept whether or
            // not the tree is rebuilt.
            super.screenTick();
            MainScreenPlan plan = ArcadeClientSession.mainScreenPlan();
            // Rebuild the tree only when the plan's content has changed.
            if (!this.lastSignature.equals(plan.signature())) {
                rebuild();
            }
        }
    }
}
