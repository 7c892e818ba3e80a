/*
 * Client presentation for the tutorial mode, driven by what the view store holds. While the match
 * summary reports the lobby phase, the component plan carries the join control and the main screen
 * is planned by the TDM-like renderer. Otherwise only the tutorial HUD component is listed and the
 * main screen is empty. Each frame the HUD draws an objective checklist and world markers from the
 * tutorial client-state slot. Notice UI events become colored chat messages for the local player.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui;

import com.brabefen.taov.arcade.infrastructure.client.presentation.ArcadeClientServices;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientPresentationContext;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientPresentationInstance;
import com.brabefen.taov.arcade.infrastructure.client.presentation.HudPlan;
import com.brabefen.taov.arcade.infrastructure.client.presentation.HudRenderContext;
import com.brabefen.taov.arcade.infrastructure.client.presentation.MainScreenPlan;
import com.brabefen.taov.arcade.infrastructure.client.ui.hud.ActorHudMarkerRenderer;
import com.brabefen.taov.arcade.infrastructure.client.ui.hud.ArcadeHudProjection;
import com.brabefen.taov.arcade.infrastructure.client.ui.screen.ArcadeMainUiState;
import com.brabefen.taov.arcade.infrastructure.client.ui.screen.TdmLikeMainScreenRenderer;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.client.TdmClientComponents;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialClientStateView;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialNotice;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialObjectiveStatus;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialText;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialUiEvents;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialViewSlots;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientComponentPlan;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventEnvelope;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Tutorial mode presentation. Its main screen is the match tab with the join control only while
 * the tutorial waits for a trainee, and otherwise none; it draws the objective checklist and world
 * markers on the HUD, and sends notices to chat.
 */
public final class TutorialPresentationInstance implements ClientPresentationInstance {
    /**
     * Opaque ARGB colors shared by checklist rows, markers and chat notices; chat strips the alpha
     * byte before use.
     */
    private static final int ACTIVE_COLOR = 0xFFF5F5F5;
    private static final int COMPLETE_COLOR = 0xFF52E85A;
    private static final int BLOCKED_COLOR = 0xFFFFB347;
    private static final int FAILED_COLOR = 0xFFFF3F3F;

    /**
     * Supplies the body render lookup and body poses that markers tied to bodies need.
     */
    private final ArcadeClientServices services;
    /**
     * One marker renderer is reused for every marker on every frame.
     */
    private final ActorHudMarkerRenderer markerRenderer = new ActorHudMarkerRenderer();
    /**
     * Draft main-screen state kept across plan calls, so it persists for as long as the tutorial
     * waits for a trainee.
     */
    private final ArcadeMainUiState mainDraft = new ArcadeMainUiState();

    /**
     * A null context fails fast; services are captured once here and never replaced.
     */
    public TutorialPresentationInstance(ClientPresentationContext context) {
        services = Objects.requireNonNull(context, "context").services();
    }

    @Override
    public ClientComponentPlan componentPlan(ClientViewStore store) {
        // The HUD component is present in both cases; the join control is added, listed first,
        // only while waiting.
        return new ClientComponentPlan(waitingForTrainee(store)
                ? List.of(TdmClientComponents.JOIN_MATCH, TutorialClientComponents.HUD)
                : List.of(TutorialClientComponents.HUD));
    }

    @Override
    public MainScreenPlan mainScreenPlan(ClientViewStore store) {
        // Passes componentPlan(store) so the main screen is planned from the same list, join
        // control included.
        return waitingForTrainee(store)
                ? TdmLikeMainScreenRenderer.plan(store, componentPlan(store), mainDraft)
                : MainScreenPlan.empty();
    }

    /** The tutorial stays in the lobby until its first joiner becomes the trainee. */
    private static boolean waitingForTrainee(ClientViewStore store) {
        // A missing summary counts as not waiting, so an empty store yields only the HUD component
        // and an empty main screen.
        return store.value(CommonViewSlots.MATCH_SUMMARY)
                .filter(summary -> summary.phase() == MatchPhase.LOBBY)
                .isPresent();
    }

    @Override
    public HudPlan hudPlan(ClientViewStore store) {
        // Checklist is drawn before markers; each reads the store on its own and returns early
        // when its state is missing.
        return new HudPlan(List.of(this::renderChecklist, this::renderMarkers));
    }

    @Override
    public void acceptUiEvent(ClientUiEventEnvelope event) {
        // Every event type other than the tutorial notice is ignored before any decoding happens.
        if (!TutorialUiEvents.NOTICE.id().equals(event.eventTypeId())) {
            return;
        }
        TutorialNotice notice = TutorialUiEvents.NOTICE.decode(event);
        var player = Minecraft.getInstance().player;
        // Without a local player the notice is dropped, not queued.
        if (player == null) {
            return;
        }
        // Both switches must cover every notice kind; a new kind needs a color and a default
        // message.
        int color = switch (notice.kind()) {
            case COMPLETED -> COMPLETE_COLOR;
            case BLOCKED -> BLOCKED_COLOR;
            case ERROR -> FAILED_COLOR;
        };
        String defaultMessage = switch (notice.kind()) {
            case COMPLETED -> "Tutorial completed";
            case BLOCKED -> "Tutorial blocked; use the reset controls";
            case ERROR -> "Tutorial error";
        };
        // A blank message falls back to the English default, e.g. a BLOCKED notice with "" shows
        // "Tutorial blocked; use the reset controls".
        String message = notice.message().isBlank() ? defaultMessage : notice.message();
        // Masking keeps only RGB: 0xFF52E85A & 0x00FFFFFF gives 0x52E85A; false sends the line to
        // chat rather than the action bar.
        player.displayClientMessage(Component.literal(message).withColor(color & 0x00FFFFFF), false);
    }

    private void renderChecklist(HudRenderContext context) {
        TutorialClientStateView view = context.store().value(TutorialViewSlots.CLIENT_STATE).orElse(null);
        // No state or no objectives means no panel at all, not an empty box.
        if (view == null || view.objectives().isEmpty()) {
            return;
        }
        GuiGraphics graphics = context.graphics();
        net.minecraft.client.gui.Font font = context.minecraft().font;
        int x = 12;
        int y = 18;
        // The stage id titles the panel, or the tutorial id while the stage id is blank.
        Component title = Component.literal(view.stageId().isBlank() ? view.tutorialId().value() : view.stageId());
        int width = 250;
        // 18 px for the title plus 14 per objective; three objectives give 60, so the fill spans
        // (7,13) to (262,78).
        int height = 18 + view.objectives().size() * 14;
        graphics.fill(x - 5, y - 5, x + width, y + height, 0x7A101820);
        graphics.drawString(font, title, x, y, 0xFFFFFFFF, true);
        // The title row advances 16 px and each objective row 14, matching the height computed
        // above.
        y += 16;
        for (TutorialClientStateView.ObjectiveView objective : view.objectives()) {
            // Only COMPLETE gets a check mark; every other status gets a hollow circle, colored by
            // status.
            String prefix = objective.status() == com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialObjectiveStatus.COMPLETE
                    ? "✓ "
                    : "○ ";
            var line = Component.literal(prefix).append(component(objective.presentation()));
            graphics.drawString(font, line, x, y, color(objective.status()), false);
            y += 14;
        }
        if (!view.message().isBlank()) {
            // The run message goes two pixels below the last objective row, colored by the run
            // status.
            graphics.drawString(font, view.message(), x, y + 2, colorForRun(view), false);
        }
    }

    private void renderMarkers(HudRenderContext context) {
        TutorialClientStateView view = context.store().value(TutorialViewSlots.CLIENT_STATE).orElse(null);
        // With no HUD projection there is nowhere to place markers, so none are drawn.
        ArcadeHudProjection projection = ArcadeHudProjection.of(context.minecraft(), context.partialTick()).orElse(null);
        if (view == null || projection == null) {
            return;
        }
        for (TutorialClientStateView.MarkerView marker : view.markers()) {
            // Hidden markers are skipped entirely.
            if (!marker.visible()) {
                continue;
            }
            // A completed marker is green whatever its kind; otherwise the kind picks the color.
            int color = marker.status() == com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialObjectiveStatus.COMPLETE
                    ? COMPLETE_COLOR
                    : switch (marker.kind()) {
                        case VEHICLE -> 0xFF63D7FF;
                        case WAYPOINT -> 0xFFFFD166;
                        case TARGET -> 0xFFFF5C5C;
                    };
            // A marker may carry both body ids and a world pose; both are drawn then, in the same
            // color.
            if (!marker.bodyIds().isEmpty()) {
                markerRenderer.render(
                        context.graphics(),
                        context.minecraft().font,
                        projection,
                        services.bodyRenderLookup(),
                        services.bodyPoses(),
                        marker.bodyIds(),
                        context.partialTick(),
                        Optional.empty(),
                        color
                );
            }
            // The world pose is drawn as a fixed point at its coordinates.
            marker.worldPose().ifPresent(pose -> markerRenderer.render(
                    context.graphics(),
                    context.minecraft().font,
                    projection,
                    new net.minecraft.world.phys.Vec3(pose.x(), pose.y(), pose.z()),
                    Optional.empty(),
                    color
            ));
        }
    }

    private static Component component(TutorialText text) {
        // The translation key is used only if the loaded language defines it; the args fill its
        // placeholders.
        if (text.translate().isPresent() && I18n.exists(text.translate().orElseThrow())) {
            return Component.translatable(text.translate().orElseThrow(), text.args().toArray());
        }
        // Otherwise the fallback text is shown, then the raw key, then an empty string.
        return Component.literal(text.fallback().orElseGet(() -> text.translate().orElse("")));
    }

    /**
     * INACTIVE and ACTIVE share the neutral color; only settled outcomes stand out.
     */
    private static int color(TutorialObjectiveStatus status) {
        return switch (status) {
            case COMPLETE -> COMPLETE_COLOR;
            case BLOCKED -> BLOCKED_COLOR;
            case FAILED -> FAILED_COLOR;
            case INACTIVE, ACTIVE -> ACTIVE_COLOR;
        };
    }

    /**
     * Any run status besides the three outcomes draws in the neutral color.
     */
    private static int colorForRun(TutorialClientStateView view) {
        return switch (view.runStatus()) {
            case COMPLETED -> COMPLETE_COLOR;
            case BLOCKED -> BLOCKED_COLOR;
            case ERROR -> FAILED_COLOR;
            default -> ACTIVE_COLOR;
        };
    }
}
