/*
 * Client-side presentation for team-deathmatch-style matches, including capture and fleet
 * variants. `componentPlan` turns the match stage and mode found in the view store into the list
 * of client components to show. The main screen and each HUD layer re-derive that plan to decide
 * whether to draw. Incoming UI events are decoded into local feedback stores, or the shared
 * destroy-notice store, stamped with the client game tick, and the HUD renderers read back the
 * entries still active at the current tick. `close` empties the local stores and resets the
 * scoreboard overlay.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.screen;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ArcadeClientServices;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientPresentationContext;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientPresentationInstance;
import com.brabefen.taov.arcade.infrastructure.client.presentation.HudPlan;
import com.brabefen.taov.arcade.infrastructure.client.presentation.HudRenderContext;
import com.brabefen.taov.arcade.infrastructure.client.presentation.MainScreenPlan;
import com.brabefen.taov.arcade.infrastructure.client.ui.BattleSummaryScreen;
import com.brabefen.taov.arcade.infrastructure.client.ui.hud.ActorHudMarkerRenderer;
import com.brabefen.taov.arcade.infrastructure.client.ui.hud.ArcadeHudProjection;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedbackKind;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CaptureMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CapturePointView;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CapturePointsView;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CaptureViewSlots;
import com.brabefen.taov.arcade.runtime.match.mode.capture.client.CaptureClientComponents;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetObjectiveStatus;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetViewSlots;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.client.FleetClientComponents;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmActorDestroyNotice;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmAwardNotice;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmAwardNoticeKind;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientStateView;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmUiEvents;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmViewSlots;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.client.TdmClientComponents;
import com.brabefen.taov.arcade.runtime.session.client.ClientAwardFeedbackStore;
import com.brabefen.taov.arcade.runtime.session.client.ClientDamageFeedbackStore;
import com.brabefen.taov.arcade.runtime.session.client.ClientDestroyFeedbackStore;
import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientComponentPlan;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientViewComponentType;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventEnvelope;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.model.ActorHudMarkerKind;
import com.brabefen.taov.arcade.runtime.view.model.MatchArenaView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * One instance per presentation; it holds per-match client feedback state that lives until `close`
 * is called.
 */
public final class TdmLikePresentationInstance implements ClientPresentationInstance {
    /**
     * Shared client services: body poses, the body render lookup and the destroy-notice store,
     * which lives here rather than in this instance and is not emptied by `close`.
     */
    private final ArcadeClientServices services;
    /**
     * Draft state for the main screen, passed both to `plan` and to `clientTick` so choices made
     * in the screen carry over between frames.
     */
    private final ArcadeMainUiState mainDraft = new ArcadeMainUiState();
    private final ClientDamageFeedbackStore damageFeedback = new ClientDamageFeedbackStore();
    private final ClientAwardFeedbackStore awardFeedback = new ClientAwardFeedbackStore(40L);
    private final ClientDestroyFeedbackStore destroyFeedback = new ClientDestroyFeedbackStore(40L);
    private final TdmLikeScoreboardOverlay scoreboardOverlay = new TdmLikeScoreboardOverlay();
    private final ActorHudMarkerRenderer actorHudMarkers = new ActorHudMarkerRenderer();
    /**
     * Set through `setMainScreenOpen` and forwarded on every client tick to the main screen
     * renderer.
     */
    private boolean mainScreenOpen;

    /**
     * Fails at once with a NullPointerException named "context" if no context is given; only its
     * services are kept.
     */
    public TdmLikePresentationInstance(ClientPresentationContext context) {
        this.services = Objects.requireNonNull(context, "context").services();
    }

    @Override
    public ClientComponentPlan componentPlan(ClientViewStore store) {
        // `MATCH_STATUS` is always first and is the only entry when no client state has arrived
        // yet.
        var components = new ArrayList<ClientViewComponentType>();
        components.add(TdmClientComponents.MATCH_STATUS);
        var stage = store.value(TdmViewSlots.CLIENT_STATE)
                .map(TdmClientStateView::stage)
                .orElse(null);
        // A missing `CLIENT_STATE` slot leaves the stage null, so the plan holds just the match
        // status.
        if (stage == null) {
            return new ClientComponentPlan(components);
        }
        // Every stage except `NOT_JOINED`, `ENDING` and `CLOSED` adds `SCOREBOARD`, which
        // `renderScoreboard` needs. For example, `ALIVE` in capture mode yields `MATCH_STATUS`,
        // `SCOREBOARD`, `COMBAT_HUD`, `CAPTURE_HUD`.
        switch (stage) {
            case NOT_JOINED -> components.add(TdmClientComponents.JOIN_MATCH);
            case CHOOSE_TEAM -> components.addAll(List.of(
                    TdmClientComponents.SCOREBOARD,
                    TdmClientComponents.TEAM_SELECTOR
            ));
            case CHOOSE_ROLE -> components.addAll(List.of(
                    TdmClientComponents.SCOREBOARD,
                    TdmClientComponents.ROLE_SELECTOR
            ));
            case DEPLOY -> {
                components.addAll(List.of(
                        TdmClientComponents.SCOREBOARD,
                        TdmClientComponents.DEPLOYMENT
                ));
                // Deployment points are added only during `DEPLOY` and only when the match summary
                // names the capture mode.
                if (isCaptureMode(store)) {
                    components.add(CaptureClientComponents.DEPLOYMENT_POINTS);
                }
            }
            case ALIVE -> {
                components.addAll(List.of(
                        TdmClientComponents.SCOREBOARD,
                        TdmClientComponents.COMBAT_HUD
                ));
                // Capture and fleet checks are independent; each compares the match summary's mode
                // id with its factory's `MODE_ID`.
                if (isCaptureMode(store)) {
                    components.add(CaptureClientComponents.CAPTURE_HUD);
                }
                if (isFleetMode(store)) {
                    components.add(FleetClientComponents.OBJECTIVE_HUD);
                }
            }
            case DEAD -> components.addAll(List.of(
                    TdmClientComponents.SCOREBOARD,
                    TdmClientComponents.RESPAWN
            ));
            case ENDING, CLOSED -> components.add(TdmClientComponents.RESULTS);
        }
        return new ClientComponentPlan(components);
    }

    @Override
    public MainScreenPlan mainScreenPlan(ClientViewStore store) {
        // The component plan is computed fresh on each call, so the screen always follows the
        // latest stage in the store.
        return TdmLikeMainScreenRenderer.plan(store, componentPlan(store), mainDraft);
    }

    @Override
    public HudPlan hudPlan(ClientViewStore store) {
        // Each renderer re-checks the component plan or its own store data, so a renderer that
        // does not apply to the current stage simply returns without drawing.
        return new HudPlan(List.of(
                this::renderScoreboard,
                this::renderCapturePointsHud,
                this::renderActorHudMarkers,
                this::renderFleetObjectivesHud,
                this::renderBoundaryWarning,
                this::renderCombatFeedback,
                this::renderDestroyNotices
        ));
    }

    @Override
    public void acceptUiEvent(ClientUiEventEnvelope event) {
        // Events are matched by type id; the first match handles the event and returns. Ids
        // matching none of these branches are ignored.
        if (TdmUiEvents.TEAM_AUTO_BALANCED.id().equals(event.eventTypeId())) {
            var notice = TdmUiEvents.TEAM_AUTO_BALANCED.decode(event);
            // The auto-balance chat message is dropped when no local player exists.
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.displayClientMessage(
                        text("hud.auto_balanced", notice.previousTeamId().value(), notice.newTeamId().value()),
                        false
                );
            }
            return;
        }
        if (TdmUiEvents.ACTOR_DESTROYED.id().equals(event.eventTypeId())) {
            // Destroy notices are stamped only with the client tick, while damage and award
            // notices also keep the event's own game tick.
            services.destroyNotices().record(TdmUiEvents.ACTOR_DESTROYED.decode(event), clientGameTick());
            return;
        }
        if (TdmUiEvents.BATTLE_SUMMARY.id().equals(event.eventTypeId())) {
            BattleSummaryScreen.open(TdmUiEvents.BATTLE_SUMMARY.decode(event));
            return;
        }
        if (TdmUiEvents.DAMAGE_NOTICE.id().equals(event.eventTypeId())) {
            var notice = TdmUiEvents.DAMAGE_NOTICE.decode(event);
            damageFeedback.record(
                    notice.kind(),
                    notice.bodyId(),
                    notice.damage(),
                    notice.hitCount(),
                    notice.sourceHint(),
                    event.gameTick(),
                    clientGameTick()
            );
            return;
        }
        if (TdmUiEvents.AWARD_NOTICE.id().equals(event.eventTypeId())) {
            var notice = TdmUiEvents.AWARD_NOTICE.decode(event);
            awardFeedback.record(notice, event.gameTick(), clientGameTick());
            // A destroy-credit award also bumps the destroy counter, so combat feedback shows a
            // separate destroy line next to the award line.
            if (notice.kind() == TdmAwardNoticeKind.DESTROY_CREDIT) {
                destroyFeedback.record(clientGameTick());
            }
        }
    }

    @Override
    public void clientTick(ClientViewStore store) {
        // Passing `mainScreenOpen` lets the renderer act differently while the screen is shown.
        TdmLikeMainScreenRenderer.clientTick(store, mainDraft, services, mainScreenOpen);
    }

    @Override
    public void setMainScreenOpen(boolean open) {
        mainScreenOpen = open;
        // Closing the main screen drops body-pose subscriptions; opening it leaves them for the
        // screen to set up.
        if (!open) {
            services.bodyPoses().clearSubscriptions();
        }
    }

    @Override
    public void close() {
        // Clears body-pose subscriptions and the local feedback stores; `mainDraft` is left as it
        // is.
        services.bodyPoses().clearSubscriptions();
        damageFeedback.clear();
        awardFeedback.clear();
        destroyFeedback.clear();
        scoreboardOverlay.reset();
    }

    private void renderScoreboard(HudRenderContext context) {
        // The overlay is drawn only while the key is held and the stage plans a scoreboard.
        // Otherwise it is reset every frame, so each new key press starts from a fresh overlay.
        if (context.scoreboardKeyDown() && componentPlan(context.store()).components().contains(TdmClientComponents.SCOREBOARD)) {
            scoreboardOverlay.render(context);
        } else {
            scoreboardOverlay.reset();
        }
    }

    private void renderCombatFeedback(HudRenderContext context) {
        if (!componentPlan(context.store()).components().contains(TdmClientComponents.COMBAT_HUD)) {
            return;
        }
        // All three stores are queried with the same current tick, so expiry is judged at one
        // moment.
        var damageEntries = damageFeedback.active(clientGameTick());
        var awardEntries = awardFeedback.active(clientGameTick());
        var destroyEntry = destroyFeedback.active(clientGameTick());
        // `&&` binds tighter than `||`: this returns when all three are empty, or when there is no
        // player.
        if (damageEntries.isEmpty() && awardEntries.isEmpty() && destroyEntry.isEmpty() || context.minecraft().player == null) {
            return;
        }
        var graphics = context.graphics();
        var font = context.minecraft().font;
        var width = context.minecraft().getWindow().getGuiScaledWidth();
        // Lines start 18 px below screen centre (never above y=18) and step 11 px. For example, a
        // 240 px high window puts the first line at 138 and the second at 149.
        var y = Math.max(18, context.minecraft().getWindow().getGuiScaledHeight() / 2 + 18);
        var row = 0;
        // `row` advances only when a line is drawn, so the dealt and taken lines stack without
        // gaps.
        var dealtHits = damageHitCount(damageEntries, DamageFeedbackKind.DEALT);
        if (dealtHits > 0) {
            drawCombatFeedbackLine(graphics, font, width, y + row++ * 11, text("hud.hit", dealtHits), damageColor(DamageFeedbackKind.DEALT));
        }
        var takenHits = damageHitCount(damageEntries, DamageFeedbackKind.TAKEN);
        if (takenHits > 0) {
            drawCombatFeedbackLine(graphics, font, width, y + row++ * 11, text("hud.damage", takenHits), damageColor(DamageFeedbackKind.TAKEN));
        }
        if (!awardEntries.isEmpty()) {
            // The first active entry's notice picks the award text and colour, while the score
            // shown is the sum over all active entries. For example, deltas 2.5 and -1.0 show
            // "+1.5".
            var latest = awardEntries.getFirst().notice();
            var score = awardEntries.stream()
                    .mapToDouble(entry -> entry.notice().scoreDelta())
                    .sum();
            // When a destroy line exists it takes the current row and the award line is pushed one
            // row below it.
            if (destroyEntry.isPresent()) {
                drawCombatFeedbackLine(graphics, font, width, y + row * 11, text("hud.destroy", destroyEntry.get().count()), awardColor(TdmAwardNoticeKind.DESTROY_CREDIT));
            }
            drawCombatFeedbackLine(graphics, font, width, y + (row + (destroyEntry.isPresent() ? 1 : 0)) * 11, awardText(latest, score), awardColor(latest.kind()));
        } else if (destroyEntry.isPresent()) {
            drawCombatFeedbackLine(graphics, font, width, y + row * 11, text("hud.destroy", destroyEntry.get().count()), awardColor(TdmAwardNoticeKind.DESTROY_CREDIT));
        }
    }

    private static void drawCombatFeedbackLine(GuiGraphics graphics, Font font, int width, int y, Component text, int color) {
        var textWidth = font.width(text);
        // Centres the text horizontally; integer division rounds an odd leftover width down.
        var x = (width - textWidth) / 2;
        graphics.drawString(font, text, x, y, color, false);
    }

    private void renderBoundaryWarning(HudRenderContext context) {
        if (!componentPlan(context.store()).components().contains(TdmClientComponents.COMBAT_HUD)) {
            return;
        }
        var status = context.store().value(TdmViewSlots.BOUNDARY_STATUS).orElse(null);
        // Shown only while outside the area and once the grace counter has dropped below its
        // maximum. A player who has just stepped out, with the full grace left, sees nothing yet.
        if (status == null || !status.outside() || status.remainingGraceTicks() >= status.maxGraceTicks()) {
            return;
        }
        var graphics = context.graphics();
        var font = context.minecraft().font;
        var width = context.minecraft().getWindow().getGuiScaledWidth();
        // Sits 72 px above screen centre, clamped so it never goes above y=18.
        var y = Math.max(18, context.minecraft().getWindow().getGuiScaledHeight() / 2 - 72);
        // Ticks become seconds at 20 ticks per second; for example, 30 remaining ticks show as
        // "1.5".
        var seconds = status.remainingGraceTicks() / 20.0D;
        var text = text("hud.out_of_action_area", String.format(Locale.ROOT, "%.1f", seconds));
        var textWidth = font.width(text);
        var x = (width - textWidth) / 2;
        // A dark backdrop padded 6 px left and right, running from 4 px above the text to 12 px
        // below its top.
        graphics.fill(x - 6, y - 4, x + textWidth + 6, y + 12, 0xBB301014);
        graphics.drawString(font, text, x, y, 0xFFFFD470, false);
    }

    private void renderCapturePointsHud(HudRenderContext context) {
        // `CAPTURE_HUD` is planned only in the `ALIVE` stage of capture mode.
        if (!componentPlan(context.store()).components().contains(CaptureClientComponents.CAPTURE_HUD)) {
            return;
        }
        var points = context.store().value(CaptureViewSlots.CAPTURE_POINTS).orElse(null);
        var arena = context.store().value(CommonViewSlots.MATCH_ARENA).orElse(null);
        var localTeamId = context.store().value(CommonViewSlots.LOCAL_PLAYER)
                .flatMap(view -> view.teamId());
        // Needs both the points and the arena, because world labels are placed at arena area
        // centres.
        if (points == null || arena == null || points.points().isEmpty() || context.minecraft().player == null) {
            return;
        }
        // Without a projection the whole capture HUD is skipped, header included.
        var projection = ArcadeHudProjection.of(context.minecraft(), context.partialTick()).orElse(null);
        if (projection == null) {
            return;
        }
        renderCapturePointHeader(context.graphics(), context.minecraft().font, points, localTeamId);
        for (var point : points.points()) {
            // A point whose area id matches no arena area, or whose centre does not project to the
            // screen, gets no world label but still appears in the header.
            capturePointWorldCenter(arena, point).ifPresent(center -> projection.project(center).ifPresent(screen -> {
                var distance = projection.cameraPosition().distanceTo(center);
                drawCapturePointWorldLabel(context.graphics(), context.minecraft().font, point, screen, distance, localTeamId);
            }));
        }
    }

    private void renderFleetObjectivesHud(HudRenderContext context) {
        // Fleet objectives need the combat HUD stage and a fleet-mode match summary.
        if (!componentPlan(context.store()).components().contains(TdmClientComponents.COMBAT_HUD)
                || !isFleetMode(context.store())) {
            return;
        }
        var objectives = context.store().value(FleetViewSlots.OBJECTIVES).orElse(null);
        var localTeamId = context.store().value(CommonViewSlots.LOCAL_PLAYER)
                .flatMap(view -> view.teamId());
        var projection = ArcadeHudProjection.of(context.minecraft(), context.partialTick()).orElse(null);
        // A local team is required because marker colours are relative to it.
        if (objectives == null || localTeamId.isEmpty() || projection == null) {
            return;
        }
        for (var objective : objectives.objectives()) {
            // Objectives with any status other than `ACTIVE` are skipped.
            if (objective.status() != FleetObjectiveStatus.ACTIVE) {
                continue;
            }
            // Objectives owned by the local team are green and all others red, matching the
            // friendly and enemy actor marker colours.
            var markerColor = objective.ownerTeamId().equals(localTeamId.get()) ? 0xCC52E85A : 0xCCFF3F3F;
            // Passes an empty Optional in the slot where actor markers pass their `maxDistance`.
            actorHudMarkers.render(
                    context.graphics(),
                    context.minecraft().font,
                    projection,
                    services.bodyRenderLookup(),
                    services.bodyPoses(),
                    objective.bodyIds(),
                    context.partialTick(),
                    java.util.Optional.empty(),
                    markerColor
            );
        }
    }

    private void renderActorHudMarkers(HudRenderContext context) {
        // Actor markers are drawn only in stages that plan the combat HUD.
        if (!componentPlan(context.store()).components().contains(TdmClientComponents.COMBAT_HUD)) {
            return;
        }
        var markers = context.store().value(CommonViewSlots.ACTOR_HUD_MARKERS).orElse(null);
        var projection = ArcadeHudProjection.of(context.minecraft(), context.partialTick()).orElse(null);
        if (markers == null || projection == null) {
            return;
        }
        for (var marker : markers.markers()) {
            actorHudMarkers.render(
                    context.graphics(),
                    context.minecraft().font,
                    projection,
                    services.bodyRenderLookup(),
                    services.bodyPoses(),
                    marker.bodyIds(),
                    context.partialTick(),
                    marker.maxDistance(),
                    marker.kind() == ActorHudMarkerKind.FRIENDLY ? 0xCC52E85A : 0xCCFF3F3F
            );
        }
    }

    /**
     * Draws a row of point labels centred at the top, 14 px apart. For example, 3 points on a 320
     * px wide screen start at x = 160 - 21 = 139, giving 139, 153 and 167.
     */
    private static void renderCapturePointHeader(GuiGraphics graphics, Font font, CapturePointsView points, java.util.Optional<TeamId> localTeamId) {
        var width = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        var count = points.points().size();
        var step = 14;
        var startX = width / 2 - count * step / 2;
        var y = 8;
        for (var i = 0; i < count; i++) {
            var point = points.points().get(i);
            var x = startX + i * step;
            var color = captureHeaderTextColor(point, localTeamId);
            // Points not yet stably owned get a dark 13x12 box with a progress bar rising from its
            // bottom edge.
            if (!stableOwned(point)) {
                graphics.fill(x - 2, y - 2, x + 11, y + 10, 0x44101820);
                point.progressTeamId().ifPresent(teamId -> {
                    // Bar height is `progress` scaled to the 12 px box and rounded; for example,
                    // progress 0.5 gives 6 px. A bar that rounds to 0 is not drawn.
                    var fillHeight = (int) Math.round(12 * point.progress());
                    if (fillHeight > 0) {
                        graphics.fill(x - 2, y + 10 - fillHeight, x + 11, y + 10, relativeTeamColor(teamId, localTeamId, 0x99));
                    }
                });
            }
            graphics.drawString(font, point.displayLabel(), x, y, color, false);
        }
    }

    private static void drawCapturePointWorldLabel(
            GuiGraphics graphics,
            Font font,
            CapturePointView point,
            ArcadeHudProjection.ScreenPoint screen,
            double distance,
            java.util.Optional<TeamId> localTeamId
    ) {
        var label = point.displayLabel();
        // Distance is clamped to 0..240, so scale runs linearly from 1.15 up close to 0.55 at 240
        // blocks or more. For example, 100 blocks gives 0.9.
        var clampedDistance = Math.max(0.0D, Math.min(240.0D, distance));
        var scale = (float) (1.15D - clampedDistance / 400.0D);
        scale = Math.max(0.55F, Math.min(1.15F, scale));
        var textWidth = font.width(label);
        var x = screen.ix();
        var y = screen.iy();
        // Push and pop keep the translate and scale from affecting later drawing. The text is
        // centred on the projected point by offsetting half its width and half a line height in
        // scaled space.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, label, -textWidth / 2, -font.lineHeight / 2, captureHeaderTextColor(point, localTeamId), false);
        graphics.pose().popPose();
    }

    /**
     * Uses the first arena area whose id matches the point and converts its centre pose to a
     * `Vec3`; the result is empty if no area matches.
     */
    private static java.util.Optional<Vec3> capturePointWorldCenter(MatchArenaView arena, CapturePointView point) {
        return arena.areas().stream()
                .filter(area -> area.areaId().equals(point.areaId()))
                .findFirst()
                .map(area -> area.area().center())
                .map(pose -> new Vec3(pose.x(), pose.y(), pose.z()));
    }

    /**
     * Stable means uncontested, owned, progress at least 0.999 so slight float shortfall counts as
     * full, and the progressing team is the owner. Optional equality compares contents.
     */
    private static boolean stableOwned(CapturePointView point) {
        return !point.contested()
                && point.ownerTeamId().isPresent()
                && point.progress() >= 0.999D
                && point.ownerTeamId().equals(point.progressTeamId());
    }

    /**
     * Contested points are yellow. Otherwise the owner's colour is used, then the progressing
     * team's, then a translucent white when neither exists.
     */
    private static int captureHeaderTextColor(CapturePointView point, java.util.Optional<TeamId> localTeamId) {
        if (point.contested()) {
            return 0xFFEED36A;
        }
        var teamId = point.ownerTeamId().or(point::progressTeamId);
        return teamId.map(value -> relativeTeamColor(value, localTeamId, 0xFF)).orElse(0xDDFFFFFF);
    }

    /**
     * With a known local team the colour is relative (green for own team, red for others); without
     * one it falls back to the team's name colour. In both cases alpha is replaced by the clamped
     * `alpha` argument; for example, own team with 0x99 gives 0x9966F28A.
     */
    private static int relativeTeamColor(TeamId teamId, java.util.Optional<TeamId> localTeamId, int alpha) {
        var rgb = localTeamId.isPresent()
                ? (teamId.equals(localTeamId.get()) ? 0x66F28A : 0xFF6B6B)
                : teamColor(teamId) & 0xFFFFFF;
        return (Math.max(0, Math.min(255, alpha)) << 24) | rgb;
    }

    private static int teamColor(TeamId teamId) {
        // Matched by substring on the lower-cased id; "red" is tested first, so an id containing
        // both words is red. Any other id gets the light blue default.
        var value = teamId.value().toLowerCase(Locale.ROOT);
        if (value.contains("red")) {
            return 0xE8FF6B6B;
        }
        if (value.contains("blue")) {
            return 0xE86BA8FF;
        }
        return 0xE8B6E3FF;
    }

    private void renderDestroyNotices(HudRenderContext context) {
        // Reads the shared destroy-notice store and draws regardless of the component plan.
        var entries = services.destroyNotices().active(clientGameTick());
        var font = context.minecraft().font;
        var width = context.minecraft().getWindow().getGuiScaledWidth();
        var height = context.minecraft().getWindow().getGuiScaledHeight();
        for (var i = 0; i < entries.size(); i++) {
            // Walks entries from last to first. The last entry goes on the bottom row at `height -
            // 28`, and each earlier one sits 14 px higher; in a 240 px high window rows are at
            // 212, 198 and so on.
            var notice = entries.get(entries.size() - 1 - i).notice();
            var localTeam = context.store().value(CommonViewSlots.LOCAL_PLAYER)
                    .flatMap(view -> view.teamId());
            var segments = destroySegments(notice, localTeam);
            var textWidth = segments.stream().mapToInt(segment -> font.width(segment.text())).sum();
            var y = height - 28 - i * 14;
            // Right-aligned backdrop ending 4 px from the screen edge; text starts 4 px inside its
            // left side.
            context.graphics().fill(width - textWidth - 12, y - 3, width - 4, y + 10, 0xAA101820);
            var x = width - textWidth - 8;
            for (var segment : segments) {
                context.graphics().drawString(font, segment.text(), x, y, segment.color(), false);
                x += font.width(segment.text());
            }
        }
    }

    /**
     * Builds contributors joined by the contributor separator, then the destroy separator, then
     * the destroyed actor. With no contributors an "unknown" segment takes their place.
     */
    private static List<DestroySegment> destroySegments(TdmActorDestroyNotice notice, java.util.Optional<TeamId> localTeam) {
        var result = new ArrayList<DestroySegment>();
        if (notice.contributors().isEmpty()) {
            result.add(new DestroySegment(text("hud.unknown"), 0xFFB6C2CC));
        }
        for (var i = 0; i < notice.contributors().size(); i++) {
            if (i > 0) {
                result.add(new DestroySegment(text("hud.destroy_contributor_separator"), 0xFFEAF4FF));
            }
            var mention = notice.contributors().get(i);
            result.add(new DestroySegment(mentionText(mention), mentionColor(mention, localTeam)));
        }
        result.add(new DestroySegment(text("hud.destroy_separator"), 0xFFEAF4FF));
        result.add(new DestroySegment(mentionText(notice.destroyed()), mentionColor(notice.destroyed(), localTeam)));
        return result;
    }

    private static Component mentionText(TdmActorDestroyNotice.ActorMention mention) {
        // With no representative player, or a blank name, the blueprint name is shown alone;
        // otherwise player and blueprint are combined through a translation key.
        var player = mention.representativePlayerId().map(TdmLikePresentationInstance::playerDisplayName).orElse("");
        return player.isBlank()
                ? Component.literal(mention.blueprintDisplayName())
                : text("hud.actor_mention_player", player, mention.blueprintDisplayName());
    }

    /**
     * Uses the name from the connection's player list when available. Otherwise it falls back to
     * the first 8 characters of the UUID string, its first hex group.
     */
    private static String playerDisplayName(java.util.UUID playerId) {
        var connection = Minecraft.getInstance().getConnection();
        var info = connection == null ? null : connection.getPlayerInfo(playerId);
        if (info != null && info.getProfile() != null && info.getProfile().getName() != null) {
            return info.getProfile().getName();
        }
        return playerId.toString().substring(0, 8);
    }

    /**
     * Keeps each text paired with its colour so width measuring and drawing walk the same list.
     */
    private record DestroySegment(Component text, int color) {
    }

    private static int mentionColor(TdmActorDestroyNotice.ActorMention mention, java.util.Optional<TeamId> localTeam) {
        // Grey when either the actor's team or the local team is unknown; blue for the local team
        // and red for any other.
        if (mention.representativeTeamId().isEmpty() || localTeam.isEmpty()) {
            return 0xFFB6C2CC;
        }
        return mention.representativeTeamId().get().equals(localTeam.get()) ? 0xFF6BA8FF : 0xFFFF6B6B;
    }

    /**
     * Sums `hitCount` over matching entries rather than counting entries; for example, two dealt
     * entries with 3 and 2 hits give 5.
     */
    private static int damageHitCount(List<ClientDamageFeedbackStore.Entry> entries, DamageFeedbackKind kind) {
        return entries.stream()
                .filter(entry -> entry.kind() == kind)
                .mapToInt(ClientDamageFeedbackStore.Entry::hitCount)
                .sum();
    }

    private static int damageColor(DamageFeedbackKind kind) {
        return kind == DamageFeedbackKind.DEALT ? 0xFFFFD470 : 0xFFFF7868;
    }

    private static Component awardText(TdmAwardNotice notice, double score) {
        // The switch expression covers every award kind, so a new kind will not compile until it
        // gets a key.
        var key = switch (notice.kind()) {
            case HIT_SCORE -> "hud.award.score";
            case MIXED_HIT_SCORE -> "hud.award.mixed";
            case FRIENDLY_FIRE_PENALTY -> "hud.award.friendly";
            case KILL_SCORE -> "hud.award.kill";
            case DESTROY_CREDIT -> "hud.award.destroy";
            case REDEPLOY_PENALTY -> "hud.award.redeploy";
            case OBJECTIVE_SCORE -> "hud.award.objective";
            case CONQUER_SCORE -> "hud.award.conquer";
            case DEFENSE_SCORE -> "hud.award.defense";
        };
        // Zero and positive scores get "+", and negative ones keep their own minus; for example,
        // -2.0 shows "-2.0" and 0 shows "+0.0".
        var sign = score >= 0.0D ? "+" : "";
        return text(key, sign + String.format(Locale.ROOT, "%.1f", score));
    }

    private static int awardColor(TdmAwardNoticeKind kind) {
        // Kinds that share a colour share a case; `DESTROY_CREDIT` and `DEFENSE_SCORE` use the
        // same green.
        return switch (kind) {
            case HIT_SCORE, OBJECTIVE_SCORE, CONQUER_SCORE -> 0xFFEAF4FF;
            case MIXED_HIT_SCORE -> 0xFFE8D56E;
            case FRIENDLY_FIRE_PENALTY, REDEPLOY_PENALTY -> 0xFFFF7868;
            case KILL_SCORE -> 0xFFFFD470;
            case DESTROY_CREDIT -> 0xFF86F2B4;
            case DEFENSE_SCORE -> 0xFF86F2B4;
        };
    }

    /**
     * False when no match summary is present, so capture components stay hidden until one arrives.
     */
    private static boolean isCaptureMode(ClientViewStore store) {
        return store.value(CommonViewSlots.MATCH_SUMMARY)
                .map(summary -> summary.matchModeId().equals(CaptureMatchFactory.MODE_ID))
                .orElse(false);
    }

    private static boolean isFleetMode(ClientViewStore store) {
        return store.value(CommonViewSlots.MATCH_SUMMARY)
                .map(summary -> summary.matchModeId().equals(FleetMatchFactory.MODE_ID))
                .orElse(false);
    }

    /**
     * Returns 0 while no level is loaded, so anything recorded or queried then uses tick 0.
     */
    private static long clientGameTick() {
        var minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    /**
     * Resolves a UI text key with its arguments through the arcade's shared UI text helper.
     */
    private static Component text(String key, Object... args) {
        return TaovArcade.UI_TEXT.text(key, args);
    }
}
