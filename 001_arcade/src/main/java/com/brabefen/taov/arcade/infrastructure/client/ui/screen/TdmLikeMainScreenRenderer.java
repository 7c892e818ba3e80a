/*
 * Builds the TDM-style arcade main screen from the snapshot views held in a ClientViewStore. plan
 * chooses the tabs the current client stage allows, syncs ArcadeMainUiState, and returns a
 * MainScreenPlan whose tab callbacks build each page on demand and whose structural signature
 * tells the caller when the page tree must be rebuilt. Pages send player choices as client
 * commands through ArcadeClientSession, each wrapped with a fresh UUID. The deploy page draws a
 * pannable map: MapProjection fits the arena's world bounds into a fixed 372x204 canvas,
 * DeployMapOverlayElement paints terrain, areas and capture points, and ActorMarkerElement follows
 * body poses every screen tick. clientTick keeps the pose service subscribed to exactly the bodies
 * the map and HUD need, while overlay position and selections live in ArcadeMainUiState so they
 * carry over when pages are rebuilt.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.screen;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.mojang.blaze3d.platform.NativeImage;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.content.mount.SeatTagRegistry;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientBlueprintPreviewCache;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSession;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ArcadeClientServices;
import com.brabefen.taov.arcade.infrastructure.client.presentation.MainHeaderAction;
import com.brabefen.taov.arcade.infrastructure.client.presentation.MainScreenPlan;
import com.brabefen.taov.arcade.infrastructure.client.presentation.MainTabId;
import com.brabefen.taov.arcade.infrastructure.client.presentation.MainTabPlan;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundArcadeBlueprintPreviewsPayload;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CapturePointView;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CapturePointsView;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CaptureViewSlots;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetViewSlots;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientCommands;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientStage;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientStateView;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmTags;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmViewSlots;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.client.TdmClientComponents;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientComponentPlan;
import com.brabefen.taov.arcade.runtime.session.command.ArcadeClientCommands;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandType;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.model.ActorDirectoryView;
import com.brabefen.taov.arcade.runtime.view.model.BlueprintCatalogView;
import com.brabefen.taov.arcade.runtime.view.model.DeployAreaBlueprintOptionsView;
import com.brabefen.taov.arcade.runtime.view.model.LocalMountView;
import com.brabefen.taov.arcade.runtime.view.model.LocalPlayerView;
import com.brabefen.taov.arcade.runtime.view.model.MatchArenaView;
import com.brabefen.taov.arcade.runtime.view.model.MatchSummaryView;
import com.brabefen.taov.arcade.runtime.view.model.RoleCatalogView;
import com.brabefen.taov.arcade.runtime.view.model.ScoreboardView;
import com.brabefen.taov.arcade.runtime.view.model.TeamDirectoryView;
import com.brabefen.taov.arcade.runtime.view.model.TeamPopulationView;
import com.brabefen.taov.core.foundation.client.minimap.ClientTerrainMapSources;
import com.brabefen.taov.core.foundation.client.minimap.TerrainMapColorCache;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector2f;
import org.joml.Vector3d;

public final class TdmLikeMainScreenRenderer {
    /**
     * Tab ids map one-to-one onto ArcadeMainTab values through id() and tab(); MainScreenPlan
     * reports the selected tab and receives tab clicks in terms of these ids, so each new tab
     * needs a constant here and an entry in both mapping methods.
     */
    private static final MainTabId MATCH_TAB = new MainTabId(TaovArcade.id("tab/tdm/match"));
    private static final MainTabId TEAM_TAB = new MainTabId(TaovArcade.id("tab/tdm/team"));
    private static final MainTabId ROLE_TAB = new MainTabId(TaovArcade.id("tab/tdm/role"));
    private static final MainTabId DEPLOY_TAB = new MainTabId(TaovArcade.id("tab/tdm/deploy"));
    private static final MainTabId COMBAT_TAB = new MainTabId(TaovArcade.id("tab/tdm/combat"));
    private static final MainTabId RESPAWN_TAB = new MainTabId(TaovArcade.id("tab/tdm/respawn"));
    private static final MainTabId RESULTS_TAB = new MainTabId(TaovArcade.id("tab/tdm/results"));
    private static final float ROW_HEIGHT = 22.0F;
    private static final float SMALL_BUTTON_WIDTH = 62.0F;
    private static final float SLOT_SIZE = 18.0F;
    /**
     * Pixel size of the map canvas. MapProjection fits world bounds into it minus MAP_PADDING on
     * each side, the deploy overlay element is laid out at exactly this size, and the terrain
     * texture is stretched over it.
     */
    private static final float MAP_WIDTH = 372.0F;
    private static final float MAP_HEIGHT = 204.0F;
    private static final float MAP_PADDING = 8.0F;
    /**
     * Minimum on-map size, in pixels, for projected boxes: anything smaller is inflated around its
     * center by MapRect.inflateToMinimum. Deploy areas and capture points use the larger 12 so
     * they stay both visible and clickable; other areas use 5.
     */
    private static final float MAP_AREA_MIN_DRAW_SIZE = 5.0F;
    private static final float MAP_DEPLOY_MIN_DRAW_SIZE = 12.0F;
    private static final float MAP_ACTOR_MARKER_SIZE = 5.0F;
    /**
     * Terrain texture resolution in texels; each texel samples one world column, and the texture
     * is stretched over the canvas when drawn, so one texel covers about 1.94 x 1.82 map pixels
     * (372/192 and 204/112).
     */
    private static final int MAP_TERRAIN_CACHE_WIDTH = 192;
    private static final int MAP_TERRAIN_CACHE_HEIGHT = 112;
    private static final float OVERLAY_WIDTH = 158.0F;
    private static final float BLUEPRINT_PREVIEW_SIZE = 86.0F;
    private static final float ACTOR_MOUNT_OVERLAY_WIDTH = 282.0F;
    private static final float ACTOR_MOUNT_OVERLAY_HEIGHT = 176.0F;
    private static final float ACTOR_BODY_PREVIEW_SIZE = 142.0F;
    private static final float ACTOR_MOUNT_CONTROL_WIDTH = 118.0F;
    /**
     * The three text colors carry no alpha byte and are passed to label text styles; the MAP_
     * colors below are full ARGB with the alpha in the top byte and go straight into graphics
     * fills.
     */
    private static final int TEXT_COLOR = 0x202020;
    private static final int MUTED_COLOR = 0x555555;
    private static final int WARNING_COLOR = 0xA45A20;
    private static final int MAP_BACKGROUND_COLOR = 0xFF182024;
    private static final int MAP_GRID_COLOR = 0x332A4046;
    private static final int MAP_MAIN_FILL = 0x55253542;
    private static final int MAP_MAIN_BORDER = 0xCC5F7488;
    private static final int MAP_AREA_FILL = 0x77465263;
    private static final int MAP_AREA_BORDER = 0xCC8390A2;
    private static final int MAP_DEPLOY_FILL = 0x995F874F;
    private static final int MAP_DEPLOY_BORDER = 0xFFE5F6D7;
    private static final int MAP_CAPTURE_NEUTRAL_FILL = 0x77FFFFFF;
    private static final int MAP_CAPTURE_CONTESTED_FILL = 0x88EED36A;

    /**
     * Holder for static builders only; never instantiated.
     */
    private TdmLikeMainScreenRenderer() {
    }

    /**
     * Entry point called whenever the screen description is needed. Tabs are computed first so
     * syncProgress and ensureValidTab both see the same list, and only after that are the tab
     * plans, the selected-tab id and the signature derived from the state. When the selected tab
     * is not in the list (for example when the list is empty because there is no stage and no
     * JOIN_MATCH component) the plan carries no selected tab.
     */
    public static @NotNull MainScreenPlan plan(
        @NotNull ClientViewStore store,
        @NotNull ClientComponentPlan componentPlan,
        @NotNull ArcadeMainUiState state
    ) {
        List<ArcadeMainUiState.ArcadeMainTab> tabs = availableTabs(store, componentPlan);
        state.syncProgress(store.value(CommonViewSlots.LOCAL_PLAYER), tabs);
        state.ensureValidTab(tabs);
        ArrayList<MainTabPlan> tabPlans = new ArrayList<>();
        for (ArcadeMainUiState.ArcadeMainTab tab : tabs) {
            // Each tab's content is a lambda, so the page is built later from the store and
            // services in the render context rather than from the store passed to plan; only
            // componentPlan, state and the tab value are captured.
            tabPlans.add(new MainTabPlan(
                id(tab),
                text("main.tab." + tab.name().toLowerCase(Locale.ROOT)),
                context -> renderTab(context.store(), componentPlan, state, context.services(), tab)
            ));
        }
        // The summary may be missing; headerText then falls back to the generic title and no
        // header action is offered.
        MatchSummaryView summary = store.value(CommonViewSlots.MATCH_SUMMARY).orElse(null);
        TdmClientStage stage = stage(store);
        boolean joined = summary != null && summary.joined();
        ArrayList<MainHeaderAction> actions = new ArrayList<>();
        // Leave is offered only while the summary says the player has joined; 48.0F is the button
        // width and the command carries the singleton LeaveMatchPayload.
        if (joined) {
            actions.add(new MainHeaderAction(text("main.action.leave"), 48.0F, true, MainHeaderAction.Style.REJECT,
                () -> send(ArcadeClientCommands.LEAVE_MATCH, ArcadeClientCommands.LeaveMatchPayload.INSTANCE)));
        }
        // The signature passed last covers the UI state and the view data the pages are built
        // from; body poses and terrain, which map elements read while drawing, are not in it, so
        // their changes do not force a rebuild.
        return new MainScreenPlan(
            headerText(summary, stage),
            tabPlans,
            tabs.contains(state.selectedTab()) ? Optional.of(id(state.selectedTab())) : Optional.empty(),
            id -> tab(id).ifPresent(state::selectTab),
            actions,
            structuralSignature(store, componentPlan, state)
        );
    }

    /**
     * Dispatches to one page builder per tab. The switch is exhaustive over ArcadeMainTab, so a
     * new enum value fails to compile until it has a case here and in id().
     */
    private static @NotNull UIElement renderTab(
        @NotNull ClientViewStore store,
        @NotNull ClientComponentPlan plan,
        @NotNull ArcadeMainUiState state,
        @NotNull ArcadeClientServices services,
        @NotNull ArcadeMainUiState.ArcadeMainTab tab
    ) {
        return switch (tab) {
            case MATCH -> matchPage(store, plan);
            case TEAM -> teamPage(store);
            case ROLE -> rolePage(store);
            case DEPLOY -> deployPage(store, state, services);
            case COMBAT -> combatPage();
            case RESPAWN -> respawnPage(store);
            case RESULTS -> resultsPage(store);
        };
    }

    /**
     * Shows the match name, phase and mode id. The join button appears only when the component
     * plan contains JOIN_MATCH and the summary says the player has not joined; otherwise a muted
     * status line reports joined or join unavailable.
     */
    private static @NotNull UIElement matchPage(@NotNull ClientViewStore store, @NotNull ClientComponentPlan plan) {
        UIElement page = page("arcade_main_match_page");
        MatchSummaryView summary = store.value(CommonViewSlots.MATCH_SUMMARY).orElse(null);
        // With no match summary there is nothing to describe, so the page holds just a warning.
        if (summary == null) {
            page.addChild(message(text("main.message.no_match_view"), WARNING_COLOR));
            return page;
        }
        UIElement panel = new UIElement()
            .setId("arcade_main_match_panel")
            .addClass("arcade-main-small-panel")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.flex(1);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.CENTER);
                layout.justifyContent(AlignContent.CENTER);
                layout.gapAll(10);
            });
        Label info = label(text("main.match_info", summary.displayName(), summary.phase().name(), summary.matchModeId().value()), TEXT_COLOR, Horizontal.CENTER);
        info.layout(layout -> {
            layout.widthPercent(100);
            layout.height(44);
        });
        panel.addChild(info);
        if (plan.components().contains(TdmClientComponents.JOIN_MATCH) && !summary.joined()) {
            // The join payload uses the matchId captured from this summary snapshot, so a click
            // always targets the match that was shown when the page was built.
            Button join = textButton(text("main.action.join_match"), 82.0F,
                () -> send(ArcadeClientCommands.JOIN_MATCH, new ArcadeClientCommands.JoinMatchPayload(summary.matchId())));
            join.addClass("__confirm-button__");
            panel.addChild(join);
        } else {
            Label status = label(text(summary.joined() ? "main.status.joined" : "main.status.join_unavailable"), MUTED_COLOR, Horizontal.CENTER);
            status.layout(layout -> {
                layout.widthPercent(100);
                layout.height(18);
            });
            panel.addChild(status);
        }
        page.addChild(panel);
        return page;
    }

    /**
     * One equal-width button per team in directory order, each labelled with its population
     * counts. The local player's current team is disabled and styled as confirmed so the same
     * choice cannot be sent again; other teams send CHOOSE_TEAM with their id.
     */
    private static @NotNull UIElement teamPage(@NotNull ClientViewStore store) {
        UIElement page = page("arcade_main_team_page");
        TeamDirectoryView directory = store.value(CommonViewSlots.TEAM_DIRECTORY).orElse(null);
        // A missing directory and an empty team list are treated alike: a warning instead of an
        // empty row.
        if (directory == null || directory.teams().isEmpty()) {
            page.addChild(message(text("main.message.no_team_directory"), WARNING_COLOR));
            return page;
        }
        Optional<TeamId> selectedTeam = store.value(CommonViewSlots.LOCAL_PLAYER).flatMap(LocalPlayerView::teamId);
        TeamPopulationView population = store.value(CommonViewSlots.TEAM_POPULATION).orElse(null);
        UIElement choices = new UIElement()
            .setId("arcade_main_team_choices")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.heightPercent(100);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(5);
            });
        for (TeamDirectoryView.TeamView team : directory.teams()) {
            // True only when the local player has a team and it equals this one; with no local
            // player view, no button is marked selected.
            boolean selected = selectedTeam.filter(team.teamId()::equals).isPresent();
            Button button = new Button();
            // populationText falls back to an unknown text when the population view is missing or
            // has no entry for this team.
            button.setText(text("main.team_choice", team.displayName(), populationText(population, team.teamId())));
            button.setOnClick(event -> send(TdmClientCommands.CHOOSE_TEAM, new TdmClientCommands.ChooseTeamPayload(team.teamId())));
            button.setActive(!selected);
            if (selected) {
                button.addClass("__confirm-button__");
            }
            button.layout(layout -> {
                layout.flex(1);
                layout.heightPercent(100);
            });
            choices.addChild(button);
        }
        page.addChild(choices);
        return page;
    }

    /**
     * Scrollable list of roles, each row holding the name, a nine-slot loadout preview and a
     * choose button. The local player's current role is disabled and marked confirmed, mirroring
     * the team page.
     */
    private static @NotNull UIElement rolePage(@NotNull ClientViewStore store) {
        UIElement page = page("arcade_main_role_page");
        RoleCatalogView catalog = store.value(CommonViewSlots.ROLE_CATALOG).orElse(null);
        if (catalog == null || catalog.roles().isEmpty()) {
            page.addChild(message(text("main.message.no_role_catalog"), WARNING_COLOR));
            return page;
        }
        // Only equality against each role's id is needed here, so the wildcard type is enough.
        Optional<?> selectedRole = store.value(CommonViewSlots.LOCAL_PLAYER).flatMap(LocalPlayerView::roleId);
        ScrollerView scroller = scroller("arcade_main_role_list");
        for (RoleCatalogView.RoleView role : catalog.roles()) {
            boolean selected = selectedRole.filter(role.roleId()::equals).isPresent();
            // cleanId turns ':', '/', '.' and spaces into underscores so the role id can be part
            // of an element id; for example a role id "x:y/z" gives the row id
            // "arcade_main_role_x_y_z".
            UIElement row = panelRow("arcade_main_role_" + cleanId(role.roleId().value()), 28.0F);
            Label name = label(Component.literal(role.displayName()), TEXT_COLOR, Horizontal.LEFT);
            name.layout(layout -> {
                layout.width(88);
                layout.height(18);
                layout.flexShrink(0);
            });
            row.addChild(name);
            row.addChild(loadoutSlots(role));
            Button choose = textButton(text(selected ? "main.action.selected" : "main.action.choose"), 58.0F,
                () -> send(TdmClientCommands.CHOOSE_ROLE, new TdmClientCommands.ChooseRolePayload(role.roleId())));
            choose.setActive(!selected);
            if (selected) {
                choose.addClass("__confirm-button__");
            }
            row.addChild(choose);
            scroller.addScrollViewChild(row);
        }
        page.addChild(scroller);
        return page;
    }

    /**
     * Deploy page: a full-size map plus at most one overlay. The page is relatively positioned so
     * the absolutely positioned overlay is placed against it, and its gap is zeroed so the map
     * fills the page.
     */
    private static @NotNull UIElement deployPage(
        @NotNull ClientViewStore store,
        @NotNull ArcadeMainUiState state,
        @NotNull ArcadeClientServices services
    ) {
        UIElement page = page("arcade_main_deploy_page");
        page.layout(layout -> {
            layout.positionType(TaffyPosition.RELATIVE);
            layout.gapAll(0);
        });
        // A left-click that reaches the page closes any open overlay. Deploy-area hits, actor
        // markers and overlay header drags call stopPropagation on their left-clicks.
        page.addEventListener("mouseDown", event -> {
            if (event.button == 0) {
                state.closeOverlay();
            }
        });
        MatchArenaView arena = store.value(CommonViewSlots.MATCH_ARENA).orElse(null);
        // Without an arena there are no bounds to project, so the page shows only a warning.
        if (arena == null) {
            page.addChild(message(text("main.message.no_arena_view"), WARNING_COLOR));
            return page;
        }
        // Catalog, deployment options, actors and capture points may each be null here; the
        // callees turn null into an empty list, an unfiltered catalog, no markers or no capture
        // points.
        BlueprintCatalogView blueprints = store.value(CommonViewSlots.BLUEPRINT_CATALOG).orElse(null);
        DeployAreaBlueprintOptionsView deploymentOptions = store.value(CommonViewSlots.DEPLOY_AREA_BLUEPRINT_OPTIONS).orElse(null);
        ActorDirectoryView actors = store.value(CommonViewSlots.ACTOR_DIRECTORY).orElse(null);
        CapturePointsView capturePoints = store.value(CaptureViewSlots.CAPTURE_POINTS).orElse(null);
        Optional<TeamId> localTeamId = store.value(CommonViewSlots.LOCAL_PLAYER).flatMap(LocalPlayerView::teamId);
        List<MatchArenaView.ArenaAreaView> deployAreas = deployAreas(arena);
        page.addChild(mapView(arena, actors, deployAreas, capturePoints, localTeamId, state, services));
        // The overlay, when one is open, is added as the page's last child and positions itself
        // absolutely at the overlay coordinates stored in the state.
        overlay(store, blueprints, deploymentOptions, actors, deployAreas, state).ifPresent(page::addChild);
        return page;
    }

    /**
     * Reads no view data: a fixed hint plus a redeploy button that sends the singleton
     * RedeployPayload.
     */
    private static @NotNull UIElement combatPage() {
        UIElement page = page("arcade_main_combat_page");
        UIElement panel = new UIElement()
            .setId("arcade_main_combat_panel")
            .addClass("arcade-main-small-panel")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.flex(1);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.CENTER);
                layout.justifyContent(AlignContent.CENTER);
                layout.gapAll(10);
            });
        Label info = label(text("main.combat.redeploy_hint"), TEXT_COLOR, Horizontal.CENTER);
        info.layout(layout -> {
            layout.widthPercent(100);
            layout.height(44);
        });
        Button redeploy = textButton(text("main.action.redeploy"), 82.0F,
            () -> send(TdmClientCommands.REDEPLOY, TdmClientCommands.RedeployPayload.INSTANCE));
        redeploy.addClass("__reject-button__");
        panel.addChildren(info, redeploy);
        page.addChild(panel);
        return page;
    }

    /**
     * A message plus a 100-high scoreboard; the results page uses the same layout with a 146-high
     * scoreboard.
     */
    private static @NotNull UIElement respawnPage(@NotNull ClientViewStore store) {
        UIElement page = page("arcade_main_respawn_page");
        page.addChildren(message(text("main.respawn.minecraft_death_screen"), TEXT_COLOR), scoreboardPanel(store, 100));
        return page;
    }

    private static @NotNull UIElement resultsPage(@NotNull ClientViewStore store) {
        UIElement page = page("arcade_main_results_page");
        page.addChildren(message(text("main.results.title"), TEXT_COLOR), scoreboardPanel(store, 146));
        return page;
    }

    /**
     * Wraps the map in a GraphView with panning and zoom limited to 0.5x to 4x. One MapProjection
     * is computed per build and shared by the map element and every actor marker, so all content
     * agrees on where a world position lands; dynamic areas that move later do not change it until
     * the page is rebuilt.
     */
    private static @NotNull UIElement mapView(
        @NotNull MatchArenaView arena,
        ActorDirectoryView actors,
        @NotNull List<MatchArenaView.ArenaAreaView> deployAreas,
        CapturePointsView capturePoints,
        @NotNull Optional<TeamId> localTeamId,
        @NotNull ArcadeMainUiState state,
        @NotNull ArcadeClientServices services
    ) {
        GraphView graph = new GraphView();
        graph.setId("arcade_main_deploy_map");
        graph.addClass("preview_bg");
        graph.graphViewStyle(style -> style
            .allowPan(true)
            .allowZoom(true)
            .minScale(0.5F)
            .maxScale(4.0F)
            .gridSize(16.0F));
        graph.layout(layout -> {
            layout.widthPercent(100);
            layout.heightPercent(100);
            layout.flex(1);
        });

        MapProjection projection = MapProjection.of(arena, actors, services);
        graph.addContentChild(new DeployMapOverlayElement(graph, projection, arena, deployAreas, capturePoints, localTeamId, state, services));
        // Markers are added only for actors with at least one open mount on a loaded body, in
        // actor id order.
        for (ActorDirectoryView.ActorView actor : mountableActors(actors)) {
            graph.addContentChild(new ActorMarkerElement(graph, projection, actor, state, services));
        }
        return graph;
    }

    /**
     * Builds the overlay chosen by state.overlayKind. DEPLOY_AREA shows only while the selected
     * area id is still among the current deploy areas, so a vanished area yields no overlay even
     * though the state still names it. ACTOR_MOUNTS shows whenever an actor id is selected; if
     * that actor is gone, actorMountOverlay shows an unavailable message instead.
     */
    private static @NotNull Optional<UIElement> overlay(
        @NotNull ClientViewStore store,
        BlueprintCatalogView catalog,
        DeployAreaBlueprintOptionsView deploymentOptions,
        ActorDirectoryView actors,
        @NotNull List<MatchArenaView.ArenaAreaView> deployAreas,
        @NotNull ArcadeMainUiState state
    ) {
        return switch (state.overlayKind()) {
            case NONE -> Optional.empty();
            case DEPLOY_AREA -> state.selectedDeployAreaId()
                .flatMap(areaId -> deployAreas.stream()
                    .filter(area -> area.areaId().equals(areaId))
                    .findFirst())
                .map(area -> deployAreaOverlay(catalog, deploymentOptions, area, state));
            case ACTOR_MOUNTS -> state.selectedActorId()
                .map(actorId -> actorMountOverlay(actors, actorId, state));
        };
    }

    /**
     * Overlay for one deploy area: the blueprints allowed there, one at a time, with arrows to
     * cycle and a deploy button. The state resolves the selected index against the current list
     * size on each build, and the arrows shift it by one using the same size.
     */
    private static @NotNull UIElement deployAreaOverlay(
        BlueprintCatalogView catalog,
        DeployAreaBlueprintOptionsView deploymentOptions,
        @NotNull MatchArenaView.ArenaAreaView area,
        @NotNull ArcadeMainUiState state
    ) {
        UIElement overlay = overlayShell("arcade_main_deploy_overlay", text("main.deploy.title", area.areaId().value()), state, 176.0F);
        List<BlueprintCatalogView.BlueprintOptionView> blueprints = deployableBlueprints(catalog, deploymentOptions, area);
        // An empty filtered list leaves only the title and a warning, with no buttons.
        if (blueprints.isEmpty()) {
            overlay.addChild(message(text("main.message.no_blueprint_options"), WARNING_COLOR));
            return overlay;
        }
        int index = state.selectedBlueprintIndex(blueprints.size());
        BlueprintCatalogView.BlueprintOptionView blueprint = blueprints.get(index);
        Label summary = label(text("main.blueprint_summary", blueprint.displayName(), blueprint.blueprintId().value()), TEXT_COLOR, Horizontal.LEFT);
        summary.layout(layout -> {
            layout.widthPercent(100);
            layout.height(30);
        });
        overlay.addChild(summary);
        // The preview tile is keyed by blueprintId, while the deploy command sends
        // blueprintEntryId, the catalog entry id that deployment options also filter on.
        overlay.addChild(new BlueprintPreviewTileElement(blueprint.blueprintId()));
        UIElement buttons = inline("arcade_main_deploy_overlay_buttons");
        buttons.addChildren(
            textButton(Component.literal("<"), 28.0F, () -> state.shiftBlueprint(-1, blueprints.size())),
            textButton(text("main.action.deploy"), 72.0F,
                () -> send(TdmClientCommands.DEPLOY_AND_MOUNT, new TdmClientCommands.DeployAndMountPayload(blueprint.blueprintEntryId(), area.areaId()))),
            textButton(Component.literal(">"), 28.0F, () -> state.shiftBlueprint(1, blueprints.size()))
        );
        overlay.addChild(buttons);
        return overlay;
    }

    /**
     * Overlay listing the open seats of one actor next to a preview of its blueprint. The actor is
     * found by id; a missing actor, or one with no bodies, gets only a message. Seat buttons
     * select a mount in the state, and the mount button sends the selected one.
     */
    private static @NotNull UIElement actorMountOverlay(ActorDirectoryView actors, @NotNull ActorId actorId, @NotNull ArcadeMainUiState state) {
        ActorDirectoryView.ActorView actor = actors == null ? null : actors.actors().stream()
            .filter(candidate -> candidate.actorId().equals(actorId))
            .findFirst()
            .orElse(null);
        UIElement overlay = overlayShell("arcade_main_actor_mount_overlay", text("main.mount.title", actorId.value()), state, ACTOR_MOUNT_OVERLAY_WIDTH, ACTOR_MOUNT_OVERLAY_HEIGHT);
        if (actor == null || actor.bodies().isEmpty()) {
            overlay.addChild(message(text("main.message.actor_unavailable"), MUTED_COLOR));
            return overlay;
        }
        // Only open seats on loaded bodies become choices, ordered by mountOptions' sort.
        List<MountOption> options = mountOptionsForActor(actors, actorId).stream()
            .filter(MountOption::open)
            .toList();
        UIElement content = new UIElement().setId("arcade_main_actor_mount_content").layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(5);
        });
        // Passing null when nothing is selected makes the preview draw no highlight.
        content.addChild(new ActorBlueprintPreviewElement(actor, state.selectedActorMountId().orElse(null)));
        UIElement controls = new UIElement().setId("arcade_main_actor_mount_controls").layout(layout -> {
            layout.width(ACTOR_MOUNT_CONTROL_WIDTH);
            layout.heightPercent(100);
            layout.flexShrink(0);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(3);
        });
        ScrollerView list = scroller("arcade_main_actor_mount_options");
        list.layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
        });
        if (options.isEmpty()) {
            list.addScrollViewChild(message(text("main.message.no_open_mount_actor"), MUTED_COLOR));
        }
        // Labels are numbered per seat type, so two gunner seats show as gunner 1 and gunner 2
        // while the tooltip keeps the full detail.
        for (NumberedMountOption option : numberedMountOptions(options)) {
            Button button = textButton(option.label(), 110.0F, () -> state.selectActorMount(option.option().mount().mountId()));
            button.style(style -> style.tooltips(option.tooltip()));
            list.addScrollViewChild(button);
        }
        // At click time the selected mount id is looked up again among the open options of this
        // build; if it is not there, nothing is sent.
        Button mount = textButton(text("main.action.mount"), ACTOR_MOUNT_CONTROL_WIDTH, () -> state.selectedActorMountId()
            .flatMap(mountId -> options.stream()
                .filter(option -> option.mount().mountId().equals(mountId))
                .findFirst())
            .ifPresent(option -> send(
                TdmClientCommands.MOUNT,
                new TdmClientCommands.MountPayload(option.actor().actorId(), option.body().bodyId(), option.mount().mountId())
            )));
        // Active state depends only on whether a mount id is selected; the click handler above
        // does the check against the options.
        mount.setActive(state.selectedActorMountId().isPresent());
        controls.addChildren(list, mount);
        content.addChild(controls);
        overlay.addChild(content);
        return overlay;
    }

    /**
     * Shorter form for overlays of the standard 158 width.
     */
    private static @NotNull UIElement overlayShell(@NotNull String id, @NotNull Component title, @NotNull ArcadeMainUiState state, float height) {
        return overlayShell(id, title, state, OVERLAY_WIDTH, height);
    }

    /**
     * Absolutely positioned overlay frame with a header that drags it. A header left-click starts
     * a drag carrying the position at that moment; each drag update computes start plus pointer
     * delta and stores it with moveOverlay, then shows it as a translate transform instead of a
     * relayout; drag end clears the transform and commits left/top. For example, starting at (40,
     * 30) and moving the pointer by (+15, -5) stores (55, 25) and translates by (15, -5).
     */
    private static @NotNull UIElement overlayShell(@NotNull String id, @NotNull Component title, @NotNull ArcadeMainUiState state, float width, float height) {
        UIElement overlay = new UIElement()
            .setId(id)
            .addClass("preview_bg")
            .layout(layout -> {
                layout.positionType(TaffyPosition.ABSOLUTE);
                layout.left(state.overlayX());
                layout.top(state.overlayY());
                layout.width(width);
                layout.height(height);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(3);
                layout.paddingAll(4);
            });
        overlay.stopInteractionEventsPropagation();
        overlay.addEventListener("dragSourceUpdate", event -> {
            // Only drags started by this overlay's header carry an OverlayDrag, so other drag
            // sources pass through untouched.
            if (event.dragHandler != null && event.dragHandler.draggingObject instanceof OverlayDrag drag) {
                float oldX = state.overlayX();
                float oldY = state.overlayY();
                state.moveOverlay(
                    drag.startX() + event.x - event.dragHandler.startX,
                    drag.startY() + event.y - event.dragHandler.startY
                );
                // Comparing against the values before moveOverlay means the transform is touched
                // only when the stored position actually changed.
                if (oldX != state.overlayX() || oldY != state.overlayY()) {
                    // The translation is measured from the drag start because the layout still
                    // sits at the start position until dragEnd.
                    overlay.transform(transform -> transform.translate(
                        state.overlayX() - drag.startX(),
                        state.overlayY() - drag.startY()
                    ));
                }
                event.hasHandler = true;
                event.stopPropagation();
            }
        });
        overlay.addEventListener("dragEnd", event -> {
            if (event.dragHandler != null && event.dragHandler.draggingObject instanceof OverlayDrag) {
                // The transform must be reset in the same step as the layout update; otherwise the
                // translation would be applied on top of the new left/top and the overlay would
                // jump by the drag delta.
                overlay.transform(transform -> transform.setIdentity());
                overlay.layout(layout -> {
                    layout.left(state.overlayX());
                    layout.top(state.overlayY());
                });
                event.hasHandler = true;
                event.stopPropagation();
            }
        });

        UIElement header = inline(id + "_header");
        header.layout(layout -> {
            layout.widthPercent(100);
            layout.height(18);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(3);
        });
        header.addEventListener("mouseDown", event -> {
            if (event.button == 0) {
                // The drag origin comes from the state, which is also what the layout uses, so the
                // delta math starts from the position actually shown.
                overlay.startDrag(new OverlayDrag(state.overlayX(), state.overlayY()), null);
                event.hasHandler = true;
                event.stopPropagation();
            }
        });
        Label titleLabel = label(title, TEXT_COLOR, Horizontal.LEFT);
        titleLabel.layout(layout -> {
            layout.flex(1);
            layout.height(16);
        });
        // The close button only clears the overlay in the state; the overlay disappears when the
        // page is next built.
        Button close = textButton(Component.literal("x"), 18.0F, state::closeOverlay);
        header.addChildren(titleLabel, close);
        overlay.addChild(header);
        return overlay;
    }

    private static @NotNull UIElement deploySidePanel(
        BlueprintCatalogView catalog,
        DeployAreaBlueprintOptionsView deploymentOptions,
        ActorDirectoryView actors,
        MatchArenaView.ArenaAreaView selectedArea,
        @NotNull ArcadeMainUiState state
    ) {
        UIElement side = new UIElement()
            .setId("arcade_main_deploy_side")
            .addClass("preview_bg")
            .layout(layout -> {
                layout.width(132);
                layout.heightPercent(100);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(4);
                layout.flexShrink(0);
            });
        List<BlueprintCatalogView.BlueprintOptionView> blueprints = deployableBlueprints(catalog, deploymentOptions, selectedArea);
        if (selectedArea == null) {
            side.addChild(message(text("main.message.select_deploy_area"), WARNING_COLOR));
        } else if (blueprints.isEmpty()) {
            side.addChild(message(text("main.message.no_blueprint_options"), WARNING_COLOR));
        } else {
            int index = state.selectedBlueprintIndex(blueprints.size());
            BlueprintCatalogView.BlueprintOptionView blueprint = blueprints.get(index);
            side.addChild(readout(text("main.readout.area"), selectedArea.areaId().value()));
            side.addChild(readout(text("main.readout.blueprint"), blueprint.displayName()));
            UIElement buttons = inline("arcade_main_deploy_blueprint_buttons");
            buttons.addChildren(
                textButton(Component.literal("<"), 30.0F, () -> state.shiftBlueprint(-1, blueprints.size())),
                textButton(text("main.action.deploy"), 58.0F, () -> send(
                    TdmClientCommands.DEPLOY_AND_MOUNT,
                    new TdmClientCommands.DeployAndMountPayload(blueprint.blueprintEntryId(), selectedArea.areaId())
                )),
                textButton(Component.literal(">"), 30.0F, () -> state.shiftBlueprint(1, blueprints.size()))
            );
            side.addChild(buttons);
        }

        side.addChild(message(text("main.mount.options"), MUTED_COLOR));
        ScrollerView mounts = scroller("arcade_main_mount_list");
        mounts.layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
        });
        List<MountOption> options = mountOptions(actors).stream()
            .filter(MountOption::open)
            .toList();
        if (options.isEmpty()) {
            mounts.addScrollViewChild(message(text("main.message.no_open_mount"), MUTED_COLOR));
        } else {
            for (MountOption option : options) {
                mounts.addScrollViewChild(textButton(option.label(), 108.0F, () -> send(
                    TdmClientCommands.MOUNT,
                    new TdmClientCommands.MountPayload(option.actor().actorId(), option.body().bodyId(), option.mount().mountId())
                )));
            }
        }
        side.addChild(mounts);
        return side;
    }

    /**
     * Blueprints deployable in an area. A null catalog or area gives an empty list; a missing
     * options view allows the whole catalog; otherwise entries are kept when
     * deploymentOptions.allows accepts the area id with the catalog entry id, in catalog order.
     */
    private static @NotNull List<BlueprintCatalogView.BlueprintOptionView> deployableBlueprints(
        BlueprintCatalogView catalog,
        DeployAreaBlueprintOptionsView deploymentOptions,
        MatchArenaView.ArenaAreaView area
    ) {
        if (catalog == null || area == null) {
            return List.of();
        }
        if (deploymentOptions == null) {
            return catalog.blueprints();
        }
        return catalog.blueprints().stream()
            .filter(blueprint -> deploymentOptions.allows(area.areaId(), blueprint.blueprintEntryId()))
            .toList();
    }

    private static @NotNull UIElement mountMarker(
        @NotNull GraphView graph,
        @NotNull MapProjection projection,
        @NotNull WorldPose pose,
        @NotNull MountOption option
    ) {
        UIElement marker = new UIElement()
            .setId("arcade_main_mount_" + cleanId(option.mount().mountId().value()))
            .addClass(option.open() ? "arcade-main-mount-free" : "arcade-main-mount-busy")
            .layout(layout -> {
                layout.positionType(TaffyPosition.ABSOLUTE);
                layout.left(projection.x(pose.x()) - 4.0F);
                layout.top(projection.y(pose.z()) - 4.0F);
                layout.width(8);
                layout.height(8);
            });
        marker.style(style -> style.tooltips(option.tooltip()));
        forwardWheelToGraph(graph, marker);
        if (option.open()) {
            marker.addEventListener("mouseDown", event -> {
                if (event.button == 0) {
                    send(TdmClientCommands.MOUNT, new TdmClientCommands.MountPayload(option.actor().actorId(), option.body().bodyId(), option.mount().mountId()));
                    event.hasHandler = true;
                    event.stopPropagation();
                }
            });
        }
        return marker;
    }

    /**
     * Current world XZ footprint of a body-attached area. Client physics render state at the given
     * partialTick is preferred; when the body is unknown there or not available, the pose
     * service's transform is used instead, and only when it reports the same level as the area.
     * Either way, an empty result means the area is not drawn or hit-tested.
     */
    private static @NotNull Optional<WorldBox2d> dynamicWorldBox(
        @NotNull MatchArenaView.DynamicAreaView dynamic,
        @NotNull ArcadeClientServices services,
        float partialTick
    ) {
        // A level id that does not parse yields no BodyId, which skips physics and goes straight
        // to the pose service.
        Optional<BodyId> bodyId = bodyId(dynamic);
        Optional<PhysicsRenderView> renderView = bodyId
            .flatMap(id -> SynaxisClientPhysics.readRender(id, partialTick))
            .filter(PhysicsRenderView::available);
        if (renderView.isPresent()) {
            PhysicsRenderView view = renderView.orElseThrow();
            return worldBox(dynamic.modelBox(), view::modelToWorldPosition);
        }
        // The fallback is keyed by the raw body UUID rather than a BodyId, so it works even when
        // the level id could not be parsed, but then still needs the level ids to match.
        return services.bodyPoses().transform(dynamic.bodyId())
            .filter(transform -> transform.levelId().equals(dynamic.levelId()))
            .flatMap(transform -> worldBox(dynamic.modelBox(), transform::modelToWorldPosition));
    }

    /**
     * Physics bodies are keyed by dimension key plus UUID; ResourceLocation.tryParse returns null
     * for a malformed level id, which becomes empty here.
     */
    private static @NotNull Optional<BodyId> bodyId(@NotNull MatchArenaView.DynamicAreaView dynamic) {
        ResourceLocation levelId = ResourceLocation.tryParse(dynamic.levelId());
        if (levelId == null) {
            return Optional.empty();
        }
        return Optional.of(new BodyId(ResourceKey.create(Registries.DIMENSION, levelId), dynamic.bodyId()));
    }

    /**
     * Transforms all eight corners of the model box and keeps only world X and Z, because a
     * rotated box can put any corner at an extreme. For example, a box 4 wide in X and 2 deep in Z
     * turned a quarter turn about Y gives a footprint 2 wide and 4 deep. The transform must write
     * its result into the output vector, since that vector is what is read.
     */
    private static @NotNull Optional<WorldBox2d> worldBox(
        @NotNull MatchArenaView.BoxBoundsView modelBox,
        @NotNull ModelPositionTransform transform
    ) {
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // The two vectors are reused for every corner, so each call allocates only these two.
        Vector3d model = new Vector3d();
        Vector3d world = new Vector3d();
        for (int xi = 0; xi < 2; xi++) {
            double x = valueAt(modelBox.minX(), modelBox.maxX(), xi);
            for (int yi = 0; yi < 2; yi++) {
                double y = valueAt(modelBox.minY(), modelBox.maxY(), yi);
                for (int zi = 0; zi < 2; zi++) {
                    double z = valueAt(modelBox.minZ(), modelBox.maxZ(), zi);
                    transform.transform(model.set(x, y, z), world);
                    // One non-finite corner discards the whole box rather than drawing a partial
                    // one.
                    if (!Double.isFinite(world.x()) || !Double.isFinite(world.z())) {
                        return Optional.empty();
                    }
                    minX = Math.min(minX, world.x());
                    minZ = Math.min(minZ, world.z());
                    maxX = Math.max(maxX, world.x());
                    maxZ = Math.max(maxZ, world.z());
                }
            }
        }
        if (!Double.isFinite(minX) || !Double.isFinite(minZ) || !Double.isFinite(maxX) || !Double.isFinite(maxZ)) {
            return Optional.empty();
        }
        return Optional.of(new WorldBox2d(minX, minZ, maxX, maxZ));
    }

    /**
     * Index 0 picks the smaller bound and 1 the larger, so the corners come out right even if a
     * box arrives with min and max swapped.
     */
    private static double valueAt(double first, double second, int index) {
        return index == 0 ? Math.min(first, second) : Math.max(first, second);
    }

    /**
     * Nine read-only slots for a role's loadout, indexed 0 to 8. Items with a slot outside that
     * range are dropped, and when two items share a slot the later one in the loadout wins because
     * the map put overwrites. Unfilled slots get an empty id, which itemStack turns into an empty
     * stack with no tooltip.
     */
    private static @NotNull UIElement loadoutSlots(@NotNull RoleCatalogView.RoleView role) {
        Map<Integer, String> bySlot = new HashMap<>();
        for (RoleCatalogView.LoadoutItemView item : role.loadout()) {
            if (item.slot() >= 0 && item.slot() < 9) {
                bySlot.put(item.slot(), item.itemId());
            }
        }
        UIElement slots = new UIElement()
            .setId("arcade_main_role_slots_" + cleanId(role.roleId().value()))
            .layout(layout -> {
                layout.flex(1);
                layout.height(18);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(1);
            });
        for (int i = 0; i < 9; i++) {
            String itemId = bySlot.getOrDefault(i, "");
            slots.addChild(new ReadOnlyItemSlot(itemStack(itemId), itemId));
        }
        return slots;
    }

    private static @NotNull UIElement localMountPanel(@NotNull ClientViewStore store) {
        LocalMountView mounts = store.value(CommonViewSlots.LOCAL_MOUNT).orElse(null);
        UIElement panel = panelRow("arcade_main_local_mounts", 50.0F);
        if (mounts == null || mounts.mounts().isEmpty()) {
            panel.addChild(message(text("main.message.no_local_mount_snapshot"), MUTED_COLOR));
            return panel;
        }
        StringBuilder text = new StringBuilder();
        for (LocalMountView.MountView mount : mounts.mounts()) {
            if (!text.isEmpty()) {
                text.append(", ");
            }
            text.append(mount.mountId().value()).append('@').append(shortUuid(mount.bodyId()));
        }
        panel.addChild(message(text("main.mounted", text), TEXT_COLOR));
        return panel;
    }

    /**
     * Scoreboard block: target score, every team's score in view order, the top three players by
     * score, and the winner when one is set. panelRow is reused for its id and style, then its
     * layout is switched from a row to a column.
     */
    private static @NotNull UIElement scoreboardPanel(@NotNull ClientViewStore store, float height) {
        ScoreboardView scoreboard = store.value(CommonViewSlots.SCOREBOARD).orElse(null);
        UIElement panel = panelRow("arcade_main_scoreboard", height);
        panel.layout(layout -> {
            layout.widthPercent(100);
            layout.height(height);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(2);
        });
        if (scoreboard == null) {
            panel.addChild(message(text("main.message.no_scoreboard"), MUTED_COLOR));
            return panel;
        }
        // formatScore drops the decimals for whole numbers, so a target of 30.0 shows as 30.
        panel.addChild(message(text("scoreboard.target_score", formatScore(scoreboard.targetScore())), TEXT_COLOR));
        for (ScoreboardView.TeamScoreView team : scoreboard.teams()) {
            panel.addChild(message(text("scoreboard.team_score", team.displayName(), formatScore(team.score())), TEXT_COLOR));
        }
        // Stream sorting is stable, so players with equal scores keep the order the view lists
        // them in.
        scoreboard.players().stream()
            .sorted(Comparator.comparingDouble(ScoreboardView.PlayerScoreView::score).reversed())
            .limit(3)
            .forEach(player -> panel.addChild(message(text(
                "scoreboard.player_destroy_score",
                TdmLikeScoreboardOverlay.playerDisplayName(player.playerId()),
                formatScore(player.score()),
                player.destroys()
            ), TEXT_COLOR)));
        scoreboard.winnerTeamId()
            .ifPresent(winner -> panel.addChild(message(text("scoreboard.winner", winner.value()), TEXT_COLOR)));
        return panel;
    }

    /**
     * Deploy areas are those tagged DEPLOY_AREA, kept in arena order; the same filter feeds the
     * map, the overlay lookup and the pose subscriptions.
     */
    private static @NotNull List<MatchArenaView.ArenaAreaView> deployAreas(@NotNull MatchArenaView arena) {
        return arena.areas().stream()
            .filter(TdmLikeMainScreenRenderer::isDeployArea)
            .toList();
    }

    private static @NotNull Optional<MatchArenaView.ArenaAreaView> selectedDeployArea(
        @NotNull ArcadeMainUiState state,
        @NotNull List<MatchArenaView.ArenaAreaView> deployAreas
    ) {
        if (deployAreas.isEmpty()) {
            return Optional.empty();
        }
        Optional<ArenaAreaId> selected = state.selectedDeployAreaId();
        if (selected.isPresent()) {
            for (MatchArenaView.ArenaAreaView area : deployAreas) {
                if (area.areaId().equals(selected.get())) {
                    return Optional.of(area);
                }
            }
        }
        return Optional.of(deployAreas.get(0));
    }

    private static boolean isDeployArea(@NotNull MatchArenaView.ArenaAreaView area) {
        return area.tags().contains(TdmTags.DEPLOY_AREA);
    }

    /**
     * Flattens actor, body and seat into one option per seat, skipping bodies that are not LOADED.
     * Sort order: seat type (driver, gunner, passenger, then other), actor id, local X, Z, then Y,
     * then mount id; seats without a local position sort after positioned ones of the same actor
     * and type. Returns an unmodifiable copy.
     */
    private static @NotNull List<MountOption> mountOptions(ActorDirectoryView actors) {
        if (actors == null || actors.actors().isEmpty()) {
            return List.of();
        }
        ArrayList<MountOption> options = new ArrayList<>();
        for (ActorDirectoryView.ActorView actor : actors.actors()) {
            for (ActorDirectoryView.BodyView body : actor.bodies()) {
                if (body.lifecycle() != BodyLifecycle.LOADED) {
                    continue;
                }
                for (ActorDirectoryView.MountSlotView mount : body.mounts()) {
                    options.add(new MountOption(actor, body, mount));
                }
            }
        }
        options.sort(Comparator.comparingInt(MountOption::typeOrder)
            .thenComparing(option -> option.actor().actorId().value())
            .thenComparing(MountOption::positionX)
            .thenComparing(MountOption::positionZ)
            .thenComparing(MountOption::positionY)
            .thenComparing(option -> option.mount().mountId().value()));
        return List.copyOf(options);
    }

    /**
     * Builds and sorts the full list, then keeps one actor's seats; mountableActors calls this
     * once per actor, so the work grows with the number of actors times the total seat count.
     */
    private static @NotNull List<MountOption> mountOptionsForActor(ActorDirectoryView actors, @NotNull ActorId actorId) {
        return mountOptions(actors).stream()
            .filter(option -> option.actor().actorId().equals(actorId))
            .toList();
    }

    private static @NotNull List<MountOption> mountOptionsForBody(
        @NotNull ActorDirectoryView.ActorView actor,
        @NotNull ActorDirectoryView.BodyView body
    ) {
        ArrayList<MountOption> options = new ArrayList<>();
        for (ActorDirectoryView.MountSlotView mount : body.mounts()) {
            options.add(new MountOption(actor, body, mount));
        }
        options.sort(Comparator.comparingInt(MountOption::typeOrder)
            .thenComparing(MountOption::positionX)
            .thenComparing(MountOption::positionZ)
            .thenComparing(MountOption::positionY)
            .thenComparing(option -> option.mount().mountId().value()));
        return List.copyOf(options);
    }

    /**
     * Numbers seats per type in list order, counting from 1: driver, gunner, gunner, passenger
     * becomes driver 1, gunner 1, gunner 2, passenger 1. merge returns the updated count, which is
     * the number used.
     */
    private static @NotNull List<NumberedMountOption> numberedMountOptions(@NotNull List<MountOption> options) {
        Map<Integer, Integer> nextNumberByType = new HashMap<>();
        ArrayList<NumberedMountOption> numbered = new ArrayList<>();
        for (MountOption option : options) {
            int number = nextNumberByType.merge(option.typeOrder(), 1, Integer::sum);
            numbered.add(new NumberedMountOption(option, number));
        }
        return List.copyOf(numbered);
    }

    /**
     * Actors with at least one open seat on a loaded body, sorted by actor id; null or empty input
     * gives an empty list.
     */
    private static @NotNull List<ActorDirectoryView.ActorView> mountableActors(ActorDirectoryView actors) {
        if (actors == null || actors.actors().isEmpty()) {
            return List.of();
        }
        ArrayList<ActorDirectoryView.ActorView> result = new ArrayList<>();
        for (ActorDirectoryView.ActorView actor : actors.actors()) {
            boolean hasOpenMount = mountOptionsForActor(actors, actor.actorId()).stream()
                .anyMatch(MountOption::open);
            if (hasOpenMount) {
                result.add(actor);
            }
        }
        result.sort(Comparator.comparing(actor -> actor.actorId().value()));
        return List.copyOf(result);
    }

    /**
     * Collects the body UUIDs whose poses the client should receive and replaces the pose
     * service's subscriptions with them. Actor anchors and dynamic deploy areas are added only
     * while the stage is DEPLOY and the deploy tab is selected; fleet objective and HUD marker
     * bodies are added whenever those views exist. The LinkedHashSet drops duplicates, and an
     * empty set is still sent, clearing earlier subscriptions.
     */
    private static void syncPoseSubscriptions(
        @NotNull ClientViewStore store,
        @NotNull ArcadeMainUiState state,
        @NotNull ArcadeClientServices services
    ) {
        LinkedHashSet<UUID> bodyIds = new LinkedHashSet<>();
        boolean deployTab = stage(store) == TdmClientStage.DEPLOY
            && state.selectedTab() == ArcadeMainUiState.ArcadeMainTab.DEPLOY;
        if (deployTab) {
            ActorDirectoryView actors = store.value(CommonViewSlots.ACTOR_DIRECTORY).orElse(null);
            if (actors != null && !actors.actors().isEmpty()) {
                for (ActorDirectoryView.ActorView actor : mountableActors(actors)) {
                    bodyIds.add(actor.anchorBodyId());
                }
            }
            store.value(CommonViewSlots.MATCH_ARENA)
                .ifPresent(arena -> deployAreas(arena).forEach(area -> area.dynamicArea()
                    .ifPresent(dynamic -> bodyIds.add(dynamic.bodyId()))));
        }
        store.value(FleetViewSlots.OBJECTIVES)
            .ifPresent(objectives -> objectives.objectives().forEach(objective -> bodyIds.addAll(objective.bodyIds())));
        store.value(CommonViewSlots.ACTOR_HUD_MARKERS)
            .ifPresent(markers -> markers.markers().forEach(marker -> bodyIds.addAll(marker.bodyIds())));
        services.bodyPoses().setSubscriptions(bodyIds);
    }

    /**
     * Called each client tick; its only work is refreshing pose subscriptions, which runs whether
     * or not the main screen is open.
     */
    public static void clientTick(
        @NotNull ClientViewStore store,
        @NotNull ArcadeMainUiState state,
        @NotNull ArcadeClientServices services,
        boolean mainScreenOpen
    ) {
        syncPoseSubscriptions(store, state, services);
    }

    /**
     * Base page: full width, takes the remaining height, stacks children in a column with 5-pixel
     * gaps.
     */
    private static @NotNull UIElement page(@NotNull String id) {
        return new UIElement().setId(id).addClass("preview_bg").layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(5);
        });
    }

    /**
     * Fixed-height horizontal panel with centered children.
     */
    private static @NotNull UIElement panelRow(@NotNull String id, float height) {
        return new UIElement()
            .setId(id)
            .addClass("arcade-main-small-panel")
            .layout(layout -> {
                layout.widthPercent(100);
                layout.height(height);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(4);
            });
    }

    /**
     * 22-high centered row, matching textButton's height, used for button groups and overlay
     * headers.
     */
    private static @NotNull UIElement inline(@NotNull String id) {
        return new UIElement().setId(id).layout(layout -> {
            layout.widthPercent(100);
            layout.height(22);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.justifyContent(AlignContent.CENTER);
            layout.gapAll(3);
        });
    }

    /**
     * Scroll content must be added with addScrollViewChild; the inner container sizes to its
     * content so it can grow past the visible height and scroll.
     */
    private static @NotNull ScrollerView scroller(@NotNull String id) {
        ScrollerView scroller = new ScrollerView();
        scroller.setId(id);
        scroller.layout(layout -> {
            layout.widthPercent(100);
            layout.heightPercent(100);
        });
        scroller.viewContainer(container -> container.layout(layout -> {
            layout.widthPercent(100);
            layout.heightAuto();
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.STRETCH);
            layout.gapAll(3);
        }));
        return scroller;
    }

    private static @NotNull UIElement readout(@NotNull Component name, @NotNull String value) {
        UIElement row = inline("arcade_main_readout_" + cleanId(name.getString()));
        Label left = label(name, MUTED_COLOR, Horizontal.LEFT);
        left.layout(layout -> {
            layout.width(40);
            layout.height(16);
            layout.flexShrink(0);
        });
        Label right = label(Component.literal(value), TEXT_COLOR, Horizontal.LEFT);
        right.layout(layout -> {
            layout.flex(1);
            layout.height(16);
        });
        row.addChildren(left, right);
        return row;
    }

    /**
     * Full-width 18-high single-line label for status and warning text.
     */
    private static @NotNull Label message(@NotNull Component text, int color) {
        Label label = label(text, color, Horizontal.LEFT);
        label.layout(layout -> {
            layout.widthPercent(100);
            layout.height(18);
        });
        return label;
    }

    /**
     * Fixed-size 8-point label without shadow; text that does not fit scrolls while hovered
     * instead of wrapping, and overflow is clipped.
     */
    private static @NotNull Label label(@NotNull Component text, int color, @NotNull Horizontal horizontal) {
        Label label = new Label();
        label.setText(text);
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1.0F)
            .textColor(color)
            .textShadow(false)
            .fontSize(8.0F)
            .textAlignHorizontal(horizontal)
            .textAlignVertical(Vertical.CENTER));
        label.style(style -> style.overflowVisible(false));
        return label;
    }

    /**
     * Fixed-width, 22-high button that does not shrink in a crowded row; the click event itself is
     * ignored and only the action runs.
     */
    private static @NotNull Button textButton(@NotNull Component text, float width, @NotNull Runnable action) {
        Button button = new Button();
        button.setText(text);
        button.setOnClick(event -> action.run());
        button.layout(layout -> {
            layout.width(width);
            layout.height(22);
            layout.flexShrink(0);
        });
        return button;
    }

    /**
     * Team population text with its arguments in the order connected, total, alive; a missing view
     * or a missing team entry both give the unknown text.
     */
    private static @NotNull Component populationText(TeamPopulationView population, TeamId teamId) {
        if (population == null) {
            return text("main.population.unknown");
        }
        return population.teams().stream()
            .filter(value -> value.teamId().equals(teamId))
            .findFirst()
            .map(value -> text("main.population", value.connectedPlayers(), value.players(), value.alivePlayers()))
            .orElseGet(() -> text("main.population.unknown"));
    }

    /**
     * Header shows the match name with the TDM stage name when a client state exists, otherwise
     * the summary's phase name.
     */
    private static @NotNull Component headerText(MatchSummaryView summary, TdmClientStage stage) {
        if (summary == null) {
            return text("main.title");
        }
        String status = stage == null ? summary.phase().name() : stage.name();
        return text("main.header", summary.displayName(), status);
    }

    /**
     * All UI strings go through the arcade's UI_TEXT translator under these keys.
     */
    private static @NotNull Component text(@NotNull String key, Object... args) {
        return TaovArcade.UI_TEXT.text(key, args);
    }

    /**
     * Tabs per stage: no stage or NOT_JOINED gives MATCH, CHOOSE_TEAM gives TEAM, CHOOSE_ROLE adds
     * ROLE, DEPLOY gives TEAM, ROLE and DEPLOY, ENDING and CLOSED give RESULTS, ALIVE gives
     * COMBAT, DEAD gives RESPAWN. The final checks are reached only for a stage value not handled
     * above: MATCH when joining is offered, otherwise no tabs.
     */
    private static @NotNull List<ArcadeMainUiState.ArcadeMainTab> availableTabs(
        @NotNull ClientViewStore store,
        @NotNull ClientComponentPlan plan
    ) {
        TdmClientStage stage = stage(store);
        if (stage == null || stage == TdmClientStage.NOT_JOINED) {
            return List.of(ArcadeMainUiState.ArcadeMainTab.MATCH);
        }
        if (stage == TdmClientStage.CHOOSE_TEAM) {
            return List.of(ArcadeMainUiState.ArcadeMainTab.TEAM);
        }
        if (stage == TdmClientStage.CHOOSE_ROLE) {
            return List.of(ArcadeMainUiState.ArcadeMainTab.TEAM, ArcadeMainUiState.ArcadeMainTab.ROLE);
        }
        if (stage == TdmClientStage.DEPLOY) {
            return List.of(ArcadeMainUiState.ArcadeMainTab.TEAM, ArcadeMainUiState.ArcadeMainTab.ROLE, ArcadeMainUiState.ArcadeMainTab.DEPLOY);
        }
        if (stage == TdmClientStage.ENDING || stage == TdmClientStage.CLOSED) {
            return List.of(ArcadeMainUiState.ArcadeMainTab.RESULTS);
        }
        if (stage == TdmClientStage.ALIVE) {
            return List.of(ArcadeMainUiState.ArcadeMainTab.COMBAT);
        }
        if (stage == TdmClientStage.DEAD) {
            return List.of(ArcadeMainUiState.ArcadeMainTab.RESPAWN);
        }
        if (plan.components().contains(TdmClientComponents.JOIN_MATCH)) {
            return List.of(ArcadeMainUiState.ArcadeMainTab.MATCH);
        }
        return List.of();
    }

    private static @NotNull MainTabId id(@NotNull ArcadeMainUiState.ArcadeMainTab tab) {
        return switch (tab) {
            case MATCH -> MATCH_TAB;
            case TEAM -> TEAM_TAB;
            case ROLE -> ROLE_TAB;
            case DEPLOY -> DEPLOY_TAB;
            case COMBAT -> COMBAT_TAB;
            case RESPAWN -> RESPAWN_TAB;
            case RESULTS -> RESULTS_TAB;
        };
    }

    /**
     * Reverse of id(); an unknown id gives empty so the selection callback ignores it.
     */
    private static @NotNull Optional<ArcadeMainUiState.ArcadeMainTab> tab(@NotNull MainTabId id) {
        if (id.equals(MATCH_TAB)) {
            return Optional.of(ArcadeMainUiState.ArcadeMainTab.MATCH);
        }
        if (id.equals(TEAM_TAB)) {
            return Optional.of(ArcadeMainUiState.ArcadeMainTab.TEAM);
        }
        if (id.equals(ROLE_TAB)) {
            return Optional.of(ArcadeMainUiState.ArcadeMainTab.ROLE);
        }
        if (id.equals(DEPLOY_TAB)) {
            return Optional.of(ArcadeMainUiState.ArcadeMainTab.DEPLOY);
        }
        if (id.equals(COMBAT_TAB)) {
            return Optional.of(ArcadeMainUiState.ArcadeMainTab.COMBAT);
        }
        if (id.equals(RESPAWN_TAB)) {
            return Optional.of(ArcadeMainUiState.ArcadeMainTab.RESPAWN);
        }
        if (id.equals(RESULTS_TAB)) {
            return Optional.of(ArcadeMainUiState.ArcadeMainTab.RESULTS);
        }
        return Optional.empty();
    }

    /**
     * Null when the store has no TDM client state; availableTabs and headerText both accept null.
     */
    private static TdmClientStage stage(@NotNull ClientViewStore store) {
        return store.value(TdmViewSlots.CLIENT_STATE)
            .map(TdmClientStateView::stage)
            .orElse(null);
    }

    /**
     * Blank ids, ids that do not parse and ids not in the item registry all become an empty stack
     * rather than an error.
     */
    private static @NotNull ItemStack itemStack(@NotNull String itemId) {
        if (itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        return item.map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    private static @NotNull String cleanId(@NotNull String value) {
        return value.replace(':', '_').replace('/', '_').replace('.', '_').replace(' ', '_');
    }

    /**
     * First 8 characters of the canonical UUID string, used in tooltips and signatures.
     */
    private static @NotNull String shortUuid(@NotNull UUID uuid) {
        return uuid.toString().substring(0, 8);
    }

    /**
     * Two decimals with Locale.ROOT, so the separator is always '.' whatever the user's locale.
     */
    private static @NotNull String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Scores within 0.0001 of a whole number print without decimals, others with one: 12.00004
     * prints as "12" and 3.2 prints as "3.2".
     */
    private static @NotNull String formatScore(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.0001) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Each command gets a new random UUID in its envelope, so two clicks on the same button
     * produce two distinct commands.
     */
    private static <T> void send(@NotNull ClientCommandType<T> type, @NotNull T payload) {
        ArcadeClientSession.sendCommand(type.envelope(UUID.randomUUID(), payload));
    }

    /**
     * Retargets wheel events to the graph so zoom keeps working while the pointer is over a child
     * element.
     */
    private static void forwardWheelToGraph(@NotNull GraphView graph, @NotNull UIElement element) {
        element.addEventListener("mouseWheel", event -> event.target = graph);
    }

    /**
     * Concatenates every value the pages are built from into one string; any difference from the
     * previous signature marks the screen for a rebuild. The state revision comes first, then tab,
     * selected area, overlay kind and selected actor, followed by one section per view that is
     * present.
     */
    private static @NotNull String structuralSignature(
        @NotNull ClientViewStore store,
        @NotNull ClientComponentPlan plan,
        @NotNull ArcadeMainUiState state
    ) {
        StringBuilder signature = new StringBuilder();
        signature.append("draft=").append(state.revision()).append(';');
        signature.append("tab=").append(state.selectedTab()).append(';');
        signature.append("area=").append(state.selectedDeployAreaId().map(ArenaAreaId::value).orElse("-")).append(';');
        signature.append("overlay=").append(state.overlayKind()).append(';');
        signature.append("actor=").append(state.selectedActorId().map(ActorId::value).orElse("-")).append(';');
        signature.append("components=");
        // Component ids are written in the plan's iteration order, each followed by a comma.
        plan.components().forEach(component -> signature.append(component.id()).append(','));
        signature.append(';');

        store.value(CommonViewSlots.MATCH_SUMMARY).ifPresent(summary -> signature
            .append("match=").append(summary.matchId().value()).append('|')
            .append(summary.phase()).append('|')
            .append(summary.joined()).append(';'));
        store.value(TdmViewSlots.CLIENT_STATE).ifPresent(client -> signature
            .append("stage=").append(client.stage()).append(';'));
        // Team, role and life state are included because they change which buttons are marked
        // selected.
        store.value(CommonViewSlots.LOCAL_PLAYER).ifPresent(player -> signature
            .append("player=")
            .append(player.teamId().map(TeamId::value).orElse("-")).append('|')
            .append(player.roleId().map(value -> value.value()).orElse("-")).append('|')
            .append(player.lifeState()).append(';'));
        store.value(CommonViewSlots.TEAM_DIRECTORY).ifPresent(directory -> {
            signature.append("teams=");
            directory.teams().forEach(team -> signature.append(team.teamId().value()).append(','));
            signature.append(';');
        });
        store.value(CommonViewSlots.TEAM_POPULATION).ifPresent(population -> {
            signature.append("population=");
            population.teams().forEach(team -> signature
                .append(team.teamId().value()).append(':')
                .append(team.players()).append('/')
                .append(team.connectedPlayers()).append('/')
                .append(team.alivePlayers()).append(','));
            signature.append(';');
        });
        store.value(CommonViewSlots.ROLE_CATALOG).ifPresent(catalog -> {
            signature.append("roles=");
            catalog.roles().forEach(role -> signature.append(role.roleId().value()).append(','));
            signature.append(';');
        });
        store.value(CommonViewSlots.BLUEPRINT_CATALOG).ifPresent(catalog -> {
            signature.append("blueprints=");
            catalog.blueprints().forEach(blueprint -> signature
                .append(blueprint.blueprintEntryId().value()).append('@')
                .append(blueprint.blueprintId().value()).append(','));
            signature.append(';');
        });
        store.value(CommonViewSlots.DEPLOY_AREA_BLUEPRINT_OPTIONS).ifPresent(options -> {
            signature.append("deployOptions=");
            options.blueprintsByArea().forEach((areaId, blueprints) -> {
                signature.append(areaId.value()).append('[');
                blueprints.forEach(blueprintId -> signature.append(blueprintId.value()).append(','));
                signature.append(']');
            });
            signature.append(';');
        });
        // Static areas contribute their shape; dynamic areas contribute only their body and model
        // box, so a moving body does not trigger rebuilds.
        store.value(CommonViewSlots.MATCH_ARENA).ifPresent(arena -> {
            signature.append("arena=").append(arena.arenaId().value()).append('|');
            appendAreaSignature(signature, arena.mainArea());
            signature.append('|');
            arena.areas().forEach(area -> {
                signature.append(area.areaId().value()).append('@');
                if (area.dynamicArea().isPresent()) {
                    appendDynamicAreaSignature(signature, area.dynamicArea().orElseThrow());
                } else {
                    appendAreaSignature(signature, area.area());
                }
                signature.append(',');
            });
            signature.append(';');
        });
        store.value(CaptureViewSlots.CAPTURE_POINTS).ifPresent(points -> {
            signature.append("capture=");
            points.points().forEach(point -> signature
                .append(point.areaId().value()).append(':')
                .append(point.displayLabel()).append(':')
                .append(point.ownerTeamId().map(TeamId::value).orElse("-")).append(':')
                .append(point.progressTeamId().map(TeamId::value).orElse("-")).append(':')
                .append(String.format(Locale.ROOT, "%.3f", point.progress())).append(':')
                .append(point.contested()).append(','));
            signature.append(';');
        });
        store.value(CommonViewSlots.ACTOR_DIRECTORY).ifPresent(actors -> {
            signature.append("actors=");
            for (ActorDirectoryView.ActorView actor : actors.actors()) {
                signature.append(actor.actorId().value()).append('[');
                for (ActorDirectoryView.BodyView body : actor.bodies()) {
                    // Body lifecycle and seat occupancy are included because they decide which
                    // seats are open and which actors get markers.
                    signature.append(shortUuid(body.bodyId())).append(':').append(body.lifecycle()).append('{');
                    for (ActorDirectoryView.MountSlotView mount : body.mounts()) {
                        signature.append(mount.mountId().value()).append('=')
                            .append(mount.occupantPlayerId().map(TdmLikeMainScreenRenderer::shortUuid).orElse("-"))
                            .append(',');
                    }
                    signature.append("}");
                }
                signature.append("]");
            }
            signature.append(';');
        });
        store.value(CommonViewSlots.SCOREBOARD).ifPresent(scoreboard -> {
            signature.append("score=");
            // Team scores are appended unformatted, so any score change rebuilds the results and
            // respawn pages.
            scoreboard.teams().forEach(team -> signature.append(team.teamId().value()).append(':').append(team.score()).append(','));
            scoreboard.winnerTeamId().ifPresent(winner -> signature.append("winner=").append(winner.value()));
            signature.append(';');
        });
        return signature.toString();
    }

    /**
     * Writes the area type, the center's level and X/Z, and the box in brackets when present.
     */
    private static void appendAreaSignature(@NotNull StringBuilder signature, @NotNull MatchArenaView.AreaView area) {
        signature.append(area.type()).append(':');
        appendPose2d(signature, area.center());
        area.box().ifPresent(box -> {
            signature.append('[');
            appendBox2d(signature, box);
            signature.append(']');
        });
    }

    /**
     * Level id, full body UUID and model box, with no pose.
     */
    private static void appendDynamicAreaSignature(@NotNull StringBuilder signature, @NotNull MatchArenaView.DynamicAreaView dynamicArea) {
        signature
            .append("dynamic:")
            .append(dynamicArea.levelId()).append(':')
            .append(dynamicArea.bodyId()).append('[');
        appendBox2d(signature, dynamicArea.modelBox());
        signature.append(']');
    }

    private static void appendPose2d(@NotNull StringBuilder signature, @NotNull WorldPose pose) {
        signature.append(pose.levelId()).append(':');
        appendCoord(signature, pose.x());
        signature.append('/');
        appendCoord(signature, pose.z());
    }

    /**
     * Only the X and Z bounds are written; a change in box height alone does not change the
     * signature.
     */
    private static void appendBox2d(@NotNull StringBuilder signature, @NotNull MatchArenaView.BoxBoundsView box) {
        appendCoord(signature, box.minX());
        signature.append('/');
        appendCoord(signature, box.minZ());
        signature.append('/');
        appendCoord(signature, box.maxX());
        signature.append('/');
        appendCoord(signature, box.maxZ());
    }

    /**
     * Coordinates are written in thousandths as integers, so 12.3456 becomes 12346 and jitter
     * below about half a thousandth has no effect; non-finite values become "nan".
     */
    private static void appendCoord(@NotNull StringBuilder signature, double value) {
        if (!Double.isFinite(value)) {
            signature.append("nan");
            return;
        }
        signature.append(Math.round(value * 1000.0));
    }

    /**
     * Item slot used purely as a display for loadout previews: the slot texture overlay shows only
     * while empty, quick moves are refused, and a non-blank item id becomes the tooltip.
     */
    private static final class ReadOnlyItemSlot extends ItemSlot {
        private ReadOnlyItemSlot(@NotNull ItemStack stack, @NotNull String itemId) {
            setItem(stack, false);
            slotStyle(style -> style
                .slotOverlay(ITEM_SLOT_TEXTURE.copy())
                .showSlotOverlayOnlyEmpty(true)
                .acceptQuickMove(false)
                .isPlayerSlot(false));
            layout(layout -> {
                layout.width(SLOT_SIZE);
                layout.height(SLOT_SIZE);
                layout.paddingAll(1);
                layout.flexShrink(0);
            });
            if (!itemId.isBlank()) {
                style(style -> style.tooltips(Component.literal(itemId)));
            }
        }

        /**
         * Does not call the parent handler; the press is marked handled and stops propagating at
         * once, so the slot never acts on clicks.
         */
        protected void onMouseDown(UIEvent event) {
            event.hasHandler = true;
            event.stopImmediatePropagation();
        }
    }

    /**
     * Square tile showing a blueprint's cached preview image, or the word "preview" while no image
     * is cached, inside a one-pixel border drawn last over the content.
     */
    private static final class BlueprintPreviewTileElement extends UIElement {
        private static final int FILL = 0xFF20272C;
        private static final int BORDER = 0xFF7E8C96;
        private static final int TEXT = 0xFFE6EDF3;

        private final BlueprintId blueprintId;

        private BlueprintPreviewTileElement(@NotNull BlueprintId blueprintId) {
            this.blueprintId = blueprintId;
            setId("arcade_main_blueprint_preview_" + cleanId(blueprintId.value()));
            layout(layout -> {
                layout.widthPercent(100);
                layout.height(BLUEPRINT_PREVIEW_SIZE);
                layout.flexShrink(0);
            });
        }

        @Override
        public void drawBackgroundAdditional(@NotNull GUIContext context) {
            super.drawBackgroundAdditional(context);
            int availableWidth = Math.max(1, Math.round(getSizeWidth()));
            int y = Math.round(getPositionY());
            // The side is the smaller of width and height, centered horizontally: a 150x86 element
            // gives an 86-pixel square starting 32 pixels in.
            int size = Math.max(1, Math.round(Math.min(getSizeWidth(), getSizeHeight())));
            int x = Math.round(getPositionX()) + Math.max(0, (availableWidth - size) / 2);
            context.graphics.fill(x, y, x + size, y + size, FILL);
            // The cached image is stretched from its full size to the square regardless of its own
            // aspect ratio.
            ArcadeClientBlueprintPreviewCache.preview(blueprintId).ifPresentOrElse(preview ->
                context.graphics.blit(
                    preview.location(),
                    x,
                    y,
                    size,
                    size,
                    0.0F,
                    0.0F,
                    preview.width(),
                    preview.height(),
                    preview.width(),
                    preview.height()
                ), () -> {
                String text = "preview";
                int textWidth = context.mc.font.width(text);
                // Centered horizontally with at least 2 pixels of margin, and shifted 4 pixels up
                // from the vertical middle.
                context.graphics.drawString(context.mc.font, text, x + Math.max(2, (size - textWidth) / 2), y + size / 2 - 4, TEXT, false);
            });
            context.graphics.fill(x, y, x + size, y + 1, BORDER);
            context.graphics.fill(x, y + size - 1, x + size, y + size, BORDER);
            context.graphics.fill(x, y, x + 1, y + size, BORDER);
            context.graphics.fill(x + size - 1, y, x + size, y + size, BORDER);
        }
    }

    /**
     * Map canvas drawn at the graph content origin at exactly MAP_WIDTH x MAP_HEIGHT. Each frame
     * it paints background, terrain texture, grid, the main area, every arena area with deploy
     * areas highlighted, and capture points on top. A left-click inside a deploy area opens that
     * area's overlay; other clicks and the wheel are retargeted to the graph. It owns a terrain
     * texture that is released when the element is removed.
     */
    private static final class DeployMapOverlayElement extends UIElement {
        private final GraphView graph;
        private final MapProjection projection;
        private final MatchArenaView arena;
        private final Set<ArenaAreaId> deployAreaIds;
        private final CapturePointsView capturePoints;
        private final Optional<TeamId> localTeamId;
        private final ArcadeMainUiState state;
        private final ArcadeClientServices services;
        private DynamicTexture terrainTexture;
        private ResourceLocation terrainTextureLocation;
        /**
         * Cache keys start at their minimum values so the first draw always samples terrain.
         */
        private int cachedCenterX = Integer.MIN_VALUE;
        private int cachedCenterZ = Integer.MIN_VALUE;
        private int cachedRadius = Integer.MIN_VALUE;
        private long cachedGameTime = Long.MIN_VALUE;

        private DeployMapOverlayElement(
            @NotNull GraphView graph,
            @NotNull MapProjection projection,
            @NotNull MatchArenaView arena,
            @NotNull List<MatchArenaView.ArenaAreaView> deployAreas,
            CapturePointsView capturePoints,
            @NotNull Optional<TeamId> localTeamId,
            @NotNull ArcadeMainUiState state,
            @NotNull ArcadeClientServices services
        ) {
            this.graph = graph;
            this.projection = projection;
            this.arena = arena;
            // Deploy area ids are kept as a set for the lookups made per area while drawing and
            // hit-testing.
            this.deployAreaIds = deployAreaIds(deployAreas);
            // A missing capture view is replaced by an empty one so drawing needs no null checks.
            this.capturePoints = capturePoints == null ? new CapturePointsView(List.of()) : capturePoints;
            this.localTeamId = localTeamId;
            this.state = state;
            this.services = services;
            setId("arcade_main_deploy_map_overlay");
            layout(layout -> {
                layout.positionType(TaffyPosition.ABSOLUTE);
                layout.left(0);
                layout.top(0);
                layout.width(MAP_WIDTH);
                layout.height(MAP_HEIGHT);
            });
            style(style -> style.overflowVisible(false));
            addEventListener("mouseWheel", event -> event.target = graph);
            addEventListener("mouseDown", event -> {
                if (event.button != 0) {
                    return;
                }
                Optional<ArenaAreaId> hit = deployAreaAt(event.x, event.y);
                if (hit.isPresent()) {
                    this.state.openDeployAreaOverlay(hit.orElseThrow());
                    event.hasHandler = true;
                    event.stopPropagation();
                    return;
                }
                // A left-click on no deploy area is handed to the graph, which lets the map pan by
                // dragging from empty space.
                event.target = graph;
            });
        }

        /**
         * Releases the terrain texture when the element leaves the tree; each rebuilt page creates
         * a new element with its own texture.
         */
        @Override
        protected void onRemoved() {
            closeTerrainTexture();
            super.onRemoved();
        }

        @Override
        public void drawBackgroundAdditional(@NotNull GUIContext context) {
            super.drawBackgroundAdditional(context);
            int x = Math.round(getPositionX());
            int y = Math.round(getPositionY());
            int width = Math.max(1, Math.round(getSizeWidth()));
            int height = Math.max(1, Math.round(getSizeHeight()));
            context.graphics.fill(x, y, x + width, y + height, MAP_BACKGROUND_COLOR);
            // Terrain is refreshed before it is drawn, so a rebuild in this frame is visible in
            // this frame.
            rebuildTerrainCacheIfNeeded(context);
            drawTerrain(context, x, y, width, height);
            drawGrid(context, x, y, width, height);
            // The main area is always drawn from its static box, never as a dynamic area.
            arena.mainArea().box().ifPresent(box -> drawWorldBox(
                context,
                staticWorldBox(box),
                MAP_MAIN_FILL,
                MAP_MAIN_BORDER,
                null,
                MAP_AREA_MIN_DRAW_SIZE
            ));
            // Areas are drawn in list order at this frame's partialTick, so later areas paint over
            // earlier ones.
            for (MatchArenaView.ArenaAreaView area : arena.areas()) {
                areaWorldBox(area, context.partialTick).ifPresent(box -> {
                    boolean deploy = deployAreaIds.contains(area.areaId());
                    drawWorldBox(
                        context,
                        box,
                        deploy ? MAP_DEPLOY_FILL : MAP_AREA_FILL,
                        deploy ? MAP_DEPLOY_BORDER : MAP_AREA_BORDER,
                        null,
                        deploy ? MAP_DEPLOY_MIN_DRAW_SIZE : MAP_AREA_MIN_DRAW_SIZE
                    );
                });
            }
            drawCapturePoints(context);
        }

        /**
         * Each capture point finds its arena area by id; points whose area is missing or has no
         * world box are skipped. They are drawn after all areas so their fill and label sit on
         * top, with the label in the point's text color.
         */
        private void drawCapturePoints(@NotNull GUIContext context) {
            for (CapturePointView point : capturePoints.points()) {
                Optional<WorldBox2d> box = arena.areas().stream()
                    .filter(area -> area.areaId().equals(point.areaId()))
                    .findFirst()
                    .flatMap(area -> areaWorldBox(area, context.partialTick));
                if (box.isEmpty()) {
                    continue;
                }
                drawWorldBox(
                    context,
                    box.orElseThrow(),
                    captureFill(point),
                    captureBorder(point),
                    point.displayLabel(),
                    captureText(point),
                    MAP_DEPLOY_MIN_DRAW_SIZE
                );
            }
        }

        /**
         * Converts the event position into this element's local layout space, where the map
         * rectangles live; positions outside the canvas hit nothing. Boxes are taken at
         * partialTick 0 rather than the drawn interpolated pose, so for a moving dynamic area the
         * clickable box can trail the drawn one slightly. The same minimum size used for drawing
         * deploy areas applies here.
         */
        private @NotNull Optional<ArenaAreaId> deployAreaAt(float worldX, float worldY) {
            Vector2f local = worldToLocalLayoutOffset(new Vector2f(worldX, worldY));
            if (local.x < 0.0F || local.y < 0.0F || local.x > MAP_WIDTH || local.y > MAP_HEIGHT) {
                return Optional.empty();
            }
            List<MatchArenaView.ArenaAreaView> areas = arena.areas();
            // Later areas are drawn on top, so they win the hit test.
            for (int i = areas.size() - 1; i >= 0; i--) {
                MatchArenaView.ArenaAreaView area = areas.get(i);
                if (!deployAreaIds.contains(area.areaId())) {
                    continue;
                }
                Optional<MapRect> rect = areaWorldBox(area, 0.0F).map(box -> mapRect(box, MAP_DEPLOY_MIN_DRAW_SIZE));
                if (rect.isPresent() && rect.orElseThrow().contains(local.x, local.y)) {
                    return Optional.of(area.areaId());
                }
            }
            return Optional.empty();
        }

        // Re-samples the terrain only when the projected area changes or at least 10 ticks have passed.
        private void rebuildTerrainCacheIfNeeded(@NotNull GUIContext context) {
            // With no client level there is no game time or terrain to sample, so the cache is
            // left as it is.
            if (context.mc.level == null) {
                return;
            }
            int centerX = (int) Math.round(projection.centerX());
            int centerZ = (int) Math.round(projection.centerZ());
            // The radius is rounded up and kept at least 16 blocks; radiusBlocks already adds 16
            // to half the larger span, so a 200-block span requests 116.
            int radius = Math.max(16, (int) Math.ceil(projection.radiusBlocks()));
            long gameTime = context.mc.level.getGameTime();
            if (centerX == cachedCenterX
                && centerZ == cachedCenterZ
                && radius == cachedRadius
                && gameTime - cachedGameTime < 10L) {
                return;
            }
            // Keys are updated before the snapshot check, so when no snapshot exists yet the next
            // attempt waits for the 10-tick timer or a change of area.
            cachedCenterX = centerX;
            cachedCenterZ = centerZ;
            cachedRadius = radius;
            cachedGameTime = gameTime;
            // The visible area is requested on every rebuild, and the current snapshot is read
            // straight after; that snapshot may cover an earlier request.
            ClientTerrainMapSources.requestVisibleArea(centerX, centerZ, radius);
            TerrainMapColorCache terrainCache = ClientTerrainMapSources.snapshot().orElse(null);
            if (terrainCache == null) {
                return;
            }
            // The texture is created lazily on the first rebuild that has a terrain snapshot, so
            // drawTerrain draws nothing until then.
            DynamicTexture texture = ensureTerrainTexture(context);
            NativeImage image = texture.getPixels();
            if (image == null) {
                return;
            }
            // Each texel samples the world column under its center: texel 0 maps to map x 0.96875
            // (0.5/192 of 372) and is turned back into world X through the inverse projection.
            for (int py = 0; py < MAP_TERRAIN_CACHE_HEIGHT; py++) {
                double mapY = (py + 0.5) / (double) MAP_TERRAIN_CACHE_HEIGHT * MAP_HEIGHT;
                int worldZ = (int) Math.round(projection.worldZ(mapY));
                for (int px = 0; px < MAP_TERRAIN_CACHE_WIDTH; px++) {
                    double mapX = (px + 0.5) / (double) MAP_TERRAIN_CACHE_WIDTH * MAP_WIDTH;
                    int worldX = (int) Math.round(projection.worldX(mapX));
                    // Columns the cache has no color for are written as 0, a fully transparent
                    // pixel, leaving the background fill visible.
                    int color = terrainCache.colorAt(worldX, worldZ).orElse(0);
                    image.setPixelRGBA(px, py, toNativeImageColor(color));
                }
            }
            // The whole image is uploaded once after all texels are written.
            texture.upload();
        }

        /**
         * Stretches the full texture over the element; nothing is drawn before the texture has
         * been registered.
         */
        private void drawTerrain(@NotNull GUIContext context, int x, int y, int width, int height) {
            if (terrainTextureLocation == null) {
                return;
            }
            context.graphics.blit(
                terrainTextureLocation,
                x,
                y,
                width,
                height,
                0.0F,
                0.0F,
                MAP_TERRAIN_CACHE_WIDTH,
                MAP_TERRAIN_CACHE_HEIGHT,
                MAP_TERRAIN_CACHE_WIDTH,
                MAP_TERRAIN_CACHE_HEIGHT
            );
        }

        /**
         * Draws three vertical and three horizontal one-pixel lines at the quarter points: for a
         * 372-wide canvas the vertical lines are 93, 186 and 279 pixels in.
         */
        private void drawGrid(@NotNull GUIContext context, int x, int y, int width, int height) {
            for (int i = 1; i < 4; i++) {
                int gridX = x + i * width / 4;
                int gridY = y + i * height / 4;
                context.graphics.fill(gridX, y, gridX + 1, y + height, MAP_GRID_COLOR);
                context.graphics.fill(x, gridY, x + width, gridY + 1, MAP_GRID_COLOR);
            }
        }

        /**
         * Convenience form with the default label color.
         */
        private void drawWorldBox(
            @NotNull GUIContext context,
            @NotNull WorldBox2d worldBox,
            int fill,
            int border,
            String label,
            float minDrawSize
        ) {
            drawWorldBox(context, worldBox, fill, border, label, 0xE8F4FF, minDrawSize);
        }

        /**
         * The map rectangle is offset by the element position and rounded to whole pixels; if
         * rounding leaves no width or height, nothing is drawn. The one-pixel border lies inside
         * the filled rectangle, and the label is drawn only when the box is wider than 18 and
         * taller than 10 pixels so it has room.
         */
        private void drawWorldBox(
            @NotNull GUIContext context,
            @NotNull WorldBox2d worldBox,
            int fill,
            int border,
            String label,
            int labelColor,
            float minDrawSize
        ) {
            MapRect rect = mapRect(worldBox, minDrawSize);
            int left = Math.round(getPositionX() + rect.left());
            int top = Math.round(getPositionY() + rect.top());
            int right = Math.round(getPositionX() + rect.right());
            int bottom = Math.round(getPositionY() + rect.bottom());
            if (right <= left || bottom <= top) {
                return;
            }
            context.graphics.fill(left, top, right, bottom, fill);
            context.graphics.fill(left, top, right, top + 1, border);
            context.graphics.fill(left, bottom - 1, right, bottom, border);
            context.graphics.fill(left, top, left + 1, bottom, border);
            context.graphics.fill(right - 1, top, right, bottom, border);
            if (label != null && !label.isBlank() && right - left > 18 && bottom - top > 10) {
                context.graphics.drawString(context.mc.font, label, left + 3, top + 2, labelColor, false);
            }
        }

        /**
         * Dynamic areas follow their body; static areas use their box, and a static area without a
         * box has no footprint to draw or hit.
         */
        private @NotNull Optional<WorldBox2d> areaWorldBox(@NotNull MatchArenaView.ArenaAreaView area, float partialTick) {
            Optional<MatchArenaView.DynamicAreaView> dynamic = area.dynamicArea();
            if (dynamic.isPresent()) {
                return TdmLikeMainScreenRenderer.dynamicWorldBox(dynamic.orElseThrow(), services, partialTick);
            }
            return area.area().box().map(DeployMapOverlayElement::staticWorldBox);
        }

        /**
         * Takes min and max of each axis so a box with swapped bounds still projects correctly,
         * then enlarges it to the minimum draw size.
         */
        private @NotNull MapRect mapRect(@NotNull WorldBox2d worldBox, float minDrawSize) {
            float left = projection.x(Math.min(worldBox.minX(), worldBox.maxX()));
            float top = projection.y(Math.min(worldBox.minZ(), worldBox.maxZ()));
            float right = projection.x(Math.max(worldBox.minX(), worldBox.maxX()));
            float bottom = projection.y(Math.max(worldBox.minZ(), worldBox.maxZ()));
            return new MapRect(left, top, right, bottom).inflateToMinimum(minDrawSize);
        }

        /**
         * Registers the texture under a name built from this element's identity hash and keeps the
         * returned location for drawing and release.
         */
        private @NotNull DynamicTexture ensureTerrainTexture(@NotNull GUIContext context) {
            if (terrainTexture != null) {
                return terrainTexture;
            }
            terrainTexture = new DynamicTexture(MAP_TERRAIN_CACHE_WIDTH, MAP_TERRAIN_CACHE_HEIGHT, true);
            terrainTextureLocation = context.mc.getTextureManager()
                .register("taov_arcade_deploy_map_" + System.identityHashCode(this), terrainTexture);
            return terrainTexture;
        }

        /**
         * A registered texture is released through the texture manager, which also closes it; one
         * that was never registered is closed directly. Both fields are cleared so a later call
         * does nothing.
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

        private static @NotNull Set<ArenaAreaId> deployAreaIds(@NotNull List<MatchArenaView.ArenaAreaView> areas) {
            LinkedHashSet<ArenaAreaId> ids = new LinkedHashSet<>();
            areas.forEach(area -> ids.add(area.areaId()));
            // The result is an unmodifiable set.
            return Set.copyOf(ids);
        }

        /**
         * Copies the static box's X and Z bounds; Y is not needed on the map.
         */
        private static @NotNull WorldBox2d staticWorldBox(@NotNull MatchArenaView.BoxBoundsView box) {
            return new WorldBox2d(box.minX(), box.minZ(), box.maxX(), box.maxZ());
        }

        // Converts ARGB to the ABGR layout NativeImage expects.
        private static int toNativeImageColor(int argb) {
            // For example 0x80112233 becomes 0x80332211: alpha and green stay in place while red
            // and blue swap.
            int alpha = (argb >>> 24) & 0xFF;
            int red = (argb >>> 16) & 0xFF;
            int green = (argb >>> 8) & 0xFF;
            int blue = argb & 0xFF;
            return (alpha << 24) | (blue << 16) | (green << 8) | red;
        }

        /**
         * Contested points use the contested fill. Otherwise the owner team's color is used, or
         * the progressing team's when there is no owner, at alpha 0x77; with neither, the neutral
         * fill.
         */
        private int captureFill(@NotNull CapturePointView point) {
            if (point.contested()) {
                return MAP_CAPTURE_CONTESTED_FILL;
            }
            return point.ownerTeamId().or(point::progressTeamId)
                .map(this::captureTeamColor)
                .map(color -> withAlpha(color, 0x77))
                .orElse(MAP_CAPTURE_NEUTRAL_FILL);
        }

        /**
         * Same choice as the fill but with the team color at its own alpha, and an opaque
         * fallback.
         */
        private int captureBorder(@NotNull CapturePointView point) {
            if (point.contested()) {
                return 0xFFEED36A;
            }
            return point.ownerTeamId().or(point::progressTeamId)
                .map(this::captureTeamColor)
                .orElse(0xFFFFFFFF);
        }

        /**
         * Label color follows the same choice, forced fully opaque.
         */
        private int captureText(@NotNull CapturePointView point) {
            if (point.contested()) {
                return 0xFFEED36A;
            }
            return point.ownerTeamId().or(point::progressTeamId)
                .map(teamId -> withAlpha(captureTeamColor(teamId), 0xFF))
                .orElse(0xFFFFFFFF);
        }

        /**
         * When the local team is known, colors are relative: one for the local team and one for
         * every other team. Without a local team, ids containing "red" or "blue"
         * (case-insensitive) get fixed colors and all others share a fallback.
         */
        private int captureTeamColor(@NotNull TeamId teamId) {
            if (localTeamId.isPresent()) {
                return teamId.equals(localTeamId.orElseThrow()) ? 0xFF66F28A : 0xFFFF6B6B;
            }
            String value = teamId.value().toLowerCase(Locale.ROOT);
            if (value.contains("red")) {
                return 0xFFFF6B6B;
            }
            if (value.contains("blue")) {
                return 0xFF6BA8FF;
            }
            return 0xFFB6E3FF;
        }

        /**
         * Replaces the top byte with alpha clamped to 0..255: withAlpha(0xFF123456, 0x77) gives
         * 0x77123456.
         */
        private static int withAlpha(int argb, int alpha) {
            int alphaByte = Math.max(0, Math.min(255, alpha));
            return alphaByte << 24 | (argb & 0x00FFFFFF);
        }
    }

    /**
     * Small square marker for one actor with an open seat. It stays hidden until the pose service
     * knows the actor's anchor body, then follows that pose every screen tick; a left-click opens
     * the actor's mount overlay.
     */
    private static final class ActorMarkerElement extends UIElement {
        private final MapProjection projection;
        private final ActorDirectoryView.ActorView actor;
        private final ArcadeClientServices services;
        /**
         * NaN start values make the first distance checks false, so the first known pose always
         * sets the layout.
         */
        private float lastLeft = Float.NaN;
        private float lastTop = Float.NaN;

        private ActorMarkerElement(
            @NotNull GraphView graph,
            @NotNull MapProjection projection,
            @NotNull ActorDirectoryView.ActorView actor,
            @NotNull ArcadeMainUiState state,
            @NotNull ArcadeClientServices services
        ) {
            this.projection = projection;
            this.actor = actor;
            this.services = services;
            setId("arcade_main_actor_" + cleanId(actor.actorId().value()));
            // The class depends on whether any seat on any body is occupied, by anyone.
            addClass(actorOccupied(actor) ? "arcade-main-actor-own" : "arcade-main-actor-neutral");
            style(style -> style.tooltips(Component.literal(
                "actor=" + actor.actorId().value()
                    + "\nanchor=" + shortUuid(actor.anchorBodyId())
            )));
            layout(layout -> {
                layout.positionType(TaffyPosition.ABSOLUTE);
                layout.left(0);
                layout.top(0);
                layout.width(MAP_ACTOR_MARKER_SIZE);
                layout.height(MAP_ACTOR_MARKER_SIZE);
            });
            // Hidden until the first pose arrives so the marker never shows at the canvas origin.
            setVisible(false);
            forwardWheelToGraph(graph, this);
            addEventListener("mouseDown", event -> {
                if (event.button == 0) {
                    state.openActorOverlay(actor.actorId());
                    event.hasHandler = true;
                    event.stopPropagation();
                }
            });
        }

        @Override
        public void screenTick() {
            super.screenTick();
            Optional<WorldPose> pose = services.bodyPoses().pose(actor.anchorBodyId());
            if (pose.isEmpty()) {
                // A pose that disappears hides the marker again, leaving its last layout in place.
                setVisible(false);
                return;
            }
            setVisible(true);
            WorldPose value = pose.orElseThrow();
            float halfSize = MAP_ACTOR_MARKER_SIZE / 2.0F;
            // The marker is centered on the pose: with a size of 5 its top-left sits 2.5 pixels up
            // and left of the projected point.
            float left = projection.x(value.x()) - halfSize;
            float top = projection.y(value.z()) - halfSize;
            // Skip relayout for sub-pixel movement.
            if (Math.abs(left - lastLeft) < 0.25F && Math.abs(top - lastTop) < 0.25F) {
                return;
            }
            lastLeft = left;
            lastTop = top;
            layout(layout -> {
                layout.positionType(TaffyPosition.ABSOLUTE);
                layout.left(left);
                layout.top(top);
                layout.width(MAP_ACTOR_MARKER_SIZE);
                layout.height(MAP_ACTOR_MARKER_SIZE);
            });
        }
    }

    /**
     * Lets worldBox accept both the physics render view and the pose transform as method
     * references; implementations must write into the output vector, because that vector is what
     * worldBox reads.
     */
    @FunctionalInterface
    private interface ModelPositionTransform {
        Vector3d transform(Vector3d input, Vector3d output);
    }

    /**
     * True as soon as any seat on any body has an occupant.
     */
    private static boolean actorOccupied(@NotNull ActorDirectoryView.ActorView actor) {
        for (ActorDirectoryView.BodyView body : actor.bodies()) {
            for (ActorDirectoryView.MountSlotView mount : body.mounts()) {
                if (mount.occupantPlayerId().isPresent()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * World-space X/Z footprint; its bounds are not guaranteed to be ordered, so consumers take
     * min and max.
     */
    private record WorldBox2d(double minX, double minZ, double maxX, double maxZ) {
    }

    /**
     * Rectangle in map pixels relative to the overlay element; contains includes the edges.
     */
    private record MapRect(float left, float top, float right, float bottom) {
        private boolean contains(float x, float y) {
            return x >= left && x <= right && y >= top && y <= bottom;
        }

        /**
         * Grows each axis independently around its center to at least the minimum and never
         * shrinks it; a negative minimum counts as 0. For example, left 10 and right 13 with
         * minimum 12 gives 5.5 to 17.5.
         */
        private @NotNull MapRect inflateToMinimum(float minimumSize) {
            float safeMinimum = Math.max(0.0F, minimumSize);
            float nextLeft = left;
            float nextTop = top;
            float nextRight = right;
            float nextBottom = bottom;
            if (nextRight - nextLeft < safeMinimum) {
                float centerX = (nextLeft + nextRight) * 0.5F;
                nextLeft = centerX - safeMinimum * 0.5F;
                nextRight = centerX + safeMinimum * 0.5F;
            }
            if (nextBottom - nextTop < safeMinimum) {
                float centerY = (nextTop + nextBottom) * 0.5F;
                nextTop = centerY - safeMinimum * 0.5F;
                nextBottom = centerY + safeMinimum * 0.5F;
            }
            return new MapRect(nextLeft, nextTop, nextRight, nextBottom);
        }
    }

    /**
     * Overlay position at drag start; its type also marks a drag as an overlay drag for the
     * listeners in overlayShell.
     */
    private record OverlayDrag(float startX, float startY) {
    }

    /**
     * One seat on one body of one actor, with the derived values used for sorting, labels and
     * tooltips.
     */
    private record MountOption(
        @NotNull ActorDirectoryView.ActorView actor,
        @NotNull ActorDirectoryView.BodyView body,
        @NotNull ActorDirectoryView.MountSlotView mount
    ) {
        /**
         * A seat is open when it has no occupant.
         */
        private boolean open() {
            return mount.occupantPlayerId().isEmpty();
        }

        private boolean driver() {
            return mount.tags().contains(TdmTags.DRIVER_MOUNT);
        }

        /**
         * The first matching tag wins in driver, gunner, passenger order, so a seat tagged both
         * driver and gunner sorts and labels as a driver.
         */
        private int typeOrder() {
            if (mount.tags().contains(SeatTagRegistry.DRIVER)) {
                return 0;
            }
            if (mount.tags().contains(SeatTagRegistry.GUNNER)) {
                return 1;
            }
            if (mount.tags().contains(SeatTagRegistry.PASSENGER)) {
                return 2;
            }
            return 3;
        }

        private @NotNull Component typeLabel() {
            return switch (typeOrder()) {
                case 0 -> text("main.mount_type.driver");
                case 1 -> text("main.mount_type.gunner");
                case 2 -> text("main.mount_type.passenger");
                default -> text("main.mount_type.mount");
            };
        }

        /**
         * A seat without a local position reports positive infinity so it sorts after positioned
         * seats.
         */
        private double positionX() {
            return mount.localPosition()
                .map(position -> position.x())
                .orElse(Double.POSITIVE_INFINITY);
        }

        private double positionY() {
            return mount.localPosition()
                .map(position -> position.y())
                .orElse(Double.POSITIVE_INFINITY);
        }

        private double positionZ() {
            return mount.localPosition()
                .map(position -> position.z())
                .orElse(Double.POSITIVE_INFINITY);
        }

        private @NotNull Component label() {
            return text(
                "main.mount_label",
                typeLabel(),
                mount.mountId().value()
            );
        }

        /**
         * Tooltip lists the label, actor id, short body id, local position to two decimals (or
         * "-") and open or occupied status.
         */
        private @NotNull Component tooltip() {
            String local = mount.localPosition()
                .map(position -> format(position.x()) + "," + format(position.y()) + "," + format(position.z()))
                .orElse("-");
            return text(
                "main.mount_tooltip",
                label(),
                actor.actorId().value(),
                shortUuid(body.bodyId()),
                local,
                open() ? text("main.mount_status.open") : text("main.mount_status.occupied")
            );
        }

        private @NotNull Optional<WorldPose> worldPose() {
            return body.lastKnownPose();
        }
    }

    /**
     * Square preview of an actor's blueprint with the selected seat outlined. Seat positions come
     * from the cached preview's pixel map and are scaled to the drawn size with integer math:
     * texture width 64, pixel x 32 and size 142 put the center 71 pixels in.
     */
    private static final class ActorBlueprintPreviewElement extends UIElement {
        private static final int BACKGROUND = 0xFF182126;
        private static final int BORDER = 0xFF7E8C96;
        private static final int SELECTED = 0xFFFFD75A;

        private final ActorDirectoryView.ActorView actor;
        private final MountId selectedMountId;

        private ActorBlueprintPreviewElement(ActorDirectoryView.ActorView actor, MountId selectedMountId) {
            this.actor = actor;
            this.selectedMountId = selectedMountId;
            setId("arcade_main_actor_blueprint_preview_" + cleanId(actor.actorId().value()));
            layout(layout -> {
                layout.width(ACTOR_BODY_PREVIEW_SIZE);
                layout.heightPercent(100);
                layout.flexShrink(0);
            });
        }

        @Override
        public void drawBackgroundAdditional(@NotNull GUIContext context) {
            super.drawBackgroundAdditional(context);
            int size = Math.max(1, Math.round(Math.min(getSizeWidth(), getSizeHeight())));
            int x = Math.round(getPositionX()) + Math.max(0, (Math.round(getSizeWidth()) - size) / 2);
            int y = Math.round(getPositionY());
            context.graphics.fill(x, y, x + size, y + size, BACKGROUND);
            // An actor without a blueprint id and a blueprint without a cached mount preview both
            // fall through to the unavailable text.
            actor.blueprintId().flatMap(ArcadeClientBlueprintPreviewCache::mountPreview).ifPresentOrElse(entry -> {
                ArcadeClientBlueprintPreviewCache.TextureEntry texture = entry.texture();
                context.graphics.blit(
                    texture.location(),
                    x,
                    y,
                    size,
                    size,
                    0.0F,
                    0.0F,
                    texture.width(),
                    texture.height(),
                    texture.width(),
                    texture.height()
                );
                if (selectedMountId != null) {
                    ClientboundArcadeBlueprintPreviewsPayload.Pixel point = entry.mountPixels().get(selectedMountId);
                    // A selected mount missing from the pixel map is simply not highlighted.
                    if (point != null) {
                        // Marks the selected mount with a small square outline.
                        int cx = x + point.x() * size / texture.width();
                        // Together with cx this gives the center for a 7-pixel square outline
                        // drawn from four one-pixel fills.
                        int cy = y + point.y() * size / texture.height();
                        context.graphics.fill(cx - 3, cy - 3, cx + 4, cy - 2, SELECTED);
                        context.graphics.fill(cx - 3, cy + 2, cx + 4, cy + 3, SELECTED);
                        context.graphics.fill(cx - 3, cy - 3, cx - 2, cy + 3, SELECTED);
                        context.graphics.fill(cx + 2, cy - 3, cx + 3, cy + 3, SELECTED);
                    }
                }
            }, () -> context.graphics.drawString(
                context.mc.font,
                text("main.message.preview_unavailable"),
                x + 5,
                y + size / 2 - 4,
                MUTED_COLOR,
                false
            ));
            context.graphics.fill(x, y, x + size, y + 1, BORDER);
            context.graphics.fill(x, y + size - 1, x + size, y + size, BORDER);
            context.graphics.fill(x, y, x + 1, y + size, BORDER);
            context.graphics.fill(x + size - 1, y, x + size, y + size, BORDER);
        }
    }

    /**
     * A seat option paired with its per-type number for short list labels; the tooltip stays the
     * seat's full tooltip.
     */
    private record NumberedMountOption(
        @NotNull MountOption option,
        int number
    ) {
        private @NotNull Component label() {
            return text("main.mount_numbered_label", option.typeLabel(), number);
        }

        private @NotNull Component tooltip() {
            return option.tooltip();
        }
    }

    /**
     * Maps world X/Z bounds onto the canvas with one uniform scale, centered on the axis that has
     * slack. Example: X -100..100 and Z 0..50 on the 356x188 inner area gives scale min(356/200,
     * 188/50) = 1.78, offsetX 8 and offsetY 8 + (188 - 89)/2 = 57.5, so world X 0 lands at pixel
     * 186.
     */
    private record MapProjection(
        double minX,
        double minZ,
        double maxX,
        double maxZ
    ) {
        /**
         * Collects the main area's box, each dynamic area's current footprint at partialTick 0,
         * and each static area's box and center. If nothing finite was collected, the main area's
         * center padded by 48 world units is used; otherwise the bounds are padded by MAP_PADDING
         * world units.
         */
        private static @NotNull MapProjection of(
            @NotNull MatchArenaView arena,
            ActorDirectoryView actors,
            @NotNull ArcadeClientServices services
        ) {
            Bounds bounds = new Bounds();
            arena.mainArea().box().ifPresent(bounds::include);
            for (MatchArenaView.ArenaAreaView area : arena.areas()) {
                if (area.dynamicArea().isPresent()) {
                    area.dynamicArea()
                        .flatMap(dynamic -> TdmLikeMainScreenRenderer.dynamicWorldBox(dynamic, services, 0.0F))
                        .ifPresent(bounds::include);
                    continue;
                }
                area.area().box().ifPresent(bounds::include);
                bounds.include(area.area().center());
            }
            if (!bounds.valid()) {
                bounds.include(arena.mainArea().center());
                bounds.pad(48.0);
            } else {
                bounds.pad(MAP_PADDING);
            }
            return new MapProjection(bounds.minX, bounds.minZ, bounds.maxX, bounds.maxZ);
        }

        /**
         * Forward projection used for drawing and hit-testing.
         */
        private float x(double worldX) {
            return (float) (offsetX() + (worldX - minX) * scale());
        }

        private float y(double worldZ) {
            return (float) (offsetY() + (worldZ - minZ) * scale());
        }

        /**
         * Inverse projection used when sampling terrain texels.
         */
        private double worldX(double mapX) {
            return minX + (mapX - offsetX()) / scale();
        }

        private double worldZ(double mapY) {
            return minZ + (mapY - offsetY()) / scale();
        }

        private double centerX() {
            return (minX + maxX) * 0.5;
        }

        private double centerZ() {
            return (minZ + maxZ) * 0.5;
        }

        /**
         * Half the larger world span plus a 16-block margin, used as the terrain request radius.
         */
        private double radiusBlocks() {
            return Math.max(maxX - minX, maxZ - minZ) * 0.5 + 16.0;
        }

        /**
         * Spans below 1 count as 1 and the scale never drops below 0.0001, so the inverse
         * projections never divide by zero.
         */
        private double scale() {
            double worldWidth = Math.max(1.0, maxX - minX);
            double worldHeight = Math.max(1.0, maxZ - minZ);
            double mapWidth = Math.max(1.0, MAP_WIDTH - MAP_PADDING * 2.0F);
            double mapHeight = Math.max(1.0, MAP_HEIGHT - MAP_PADDING * 2.0F);
            return Math.max(0.0001, Math.min(mapWidth / worldWidth, mapHeight / worldHeight));
        }

        /**
         * Centers the drawn width in the inner area; on the limiting axis the slack is zero and
         * the offset is exactly MAP_PADDING.
         */
        private double offsetX() {
            double mapWidth = Math.max(1.0, MAP_WIDTH - MAP_PADDING * 2.0F);
            double drawnWidth = Math.max(1.0, maxX - minX) * scale();
            return MAP_PADDING + Math.max(0.0, (mapWidth - drawnWidth) * 0.5);
        }

        private double offsetY() {
            double mapHeight = Math.max(1.0, MAP_HEIGHT - MAP_PADDING * 2.0F);
            double drawnHeight = Math.max(1.0, maxZ - minZ) * scale();
            return MAP_PADDING + Math.max(0.0, (mapHeight - drawnHeight) * 0.5);
        }
    }

    /**
     * Running min/max of X and Z; the infinite start values keep valid() false until at least one
     * finite point is included.
     */
    private static final class Bounds {
        private double minX = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;

        private double maxX = Double.NEGATIVE_INFINITY;

        private double maxZ = Double.NEGATIVE_INFINITY;

        private void include(@NotNull MatchArenaView.BoxBoundsView box) {
            include(box.minX(), box.minZ());
            include(box.maxX(), box.maxZ());
        }

        private void include(@NotNull WorldBox2d box) {
            include(box.minX(), box.minZ());
            include(box.maxX(), box.maxZ());
        }

        private void include(@NotNull WorldPose pose) {
            include(pose.x(), pose.z());
        }

        /**
         * Non-finite inputs leave the affected sides infinite, which valid() then reports.
         */
        private void include(double x, double z) {
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxZ = Math.max(maxZ, z);
        }

        private boolean valid() {
            return Double.isFinite(minX) && Double.isFinite(minZ) && Double.isFinite(maxX) && Double.isFinite(maxZ);
        }

        /**
         * Extends both ends of each axis by the amount: X 10..20 padded by 8 becomes 2..28.
         */
        private void pad(double amount) {
            if (Math.abs(maxX - minX) < 1.0) {
                minX -= amount;
                maxX += amount;
            } else {
                minX -= amount;
                maxX += amount;
            }
            if (Math.abs(maxZ - minZ) < 1.0) {
                minZ -= amount;
                maxZ += amount;
            } else {
                minZ -= amount;
                maxZ += amount;
            }
        }
    }
}
