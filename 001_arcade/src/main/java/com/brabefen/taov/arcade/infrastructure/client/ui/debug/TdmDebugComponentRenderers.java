/*
 * Renders team-deathmatch debug components as text lines and buttons. register binds each TDM
 * client component to one static renderer. Each renderer reads optional view models from the
 * context by slot, writes lines to the sink and attaches buttons. Every button callback goes
 * through send, which wraps the payload in an envelope with a fresh random UUID and passes it to
 * the client session. Most renderers print a placeholder line when a view they need is absent, and
 * results reuses the scoreboard renderer.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.debug;

import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSession;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientCommands;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmTags;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmViewSlots;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.client.TdmClientComponents;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.session.command.ArcadeClientCommands;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandType;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.model.ActorDirectoryView;
import com.brabefen.taov.arcade.runtime.view.model.BlueprintCatalogView;
import com.brabefen.taov.arcade.runtime.view.model.LocalMountView;
import com.brabefen.taov.arcade.runtime.view.model.LocalPlayerView;
import com.brabefen.taov.arcade.runtime.view.model.MatchArenaView;
import com.brabefen.taov.arcade.runtime.view.model.MatchSummaryView;
import com.brabefen.taov.arcade.runtime.view.model.RoleCatalogView;
import com.brabefen.taov.arcade.runtime.view.model.ScoreboardView;
import com.brabefen.taov.arcade.runtime.view.model.TeamDirectoryView;
import com.brabefen.taov.arcade.runtime.view.model.TeamPopulationView;

import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds only static renderers; the private constructor prevents instances.
 */
public final class TdmDebugComponentRenderers {
    private TdmDebugComponentRenderers() {
    }

    /**
     * Every renderer takes a (context, sink) pair, so each method reference fits the registry's
     * renderer type; this binds nine components in total.
     */
    public static void register(ArcadeDebugComponentRendererRegistry registry) {
        registry.register(TdmClientComponents.MATCH_STATUS, TdmDebugComponentRenderers::matchStatus);
        registry.register(TdmClientComponents.JOIN_MATCH, TdmDebugComponentRenderers::joinMatch);
        registry.register(TdmClientComponents.TEAM_SELECTOR, TdmDebugComponentRenderers::teamSelector);
        registry.register(TdmClientComponents.ROLE_SELECTOR, TdmDebugComponentRenderers::roleSelector);
        registry.register(TdmClientComponents.SCOREBOARD, TdmDebugComponentRenderers::scoreboard);
        registry.register(TdmClientComponents.DEPLOYMENT, TdmDebugComponentRenderers::deployment);
        registry.register(TdmClientComponents.COMBAT_HUD, TdmDebugComponentRenderers::combatHud);
        registry.register(TdmClientComponents.RESPAWN, TdmDebugComponentRenderers::respawn);
        registry.register(TdmClientComponents.RESULTS, TdmDebugComponentRenderers::results);
    }

    /**
     * Prints the match name and id, mode and phase, and the joined flag, then the TDM stage and
     * local player only if those slots hold values. A player's team and role show "-" when empty.
     */
    private static void matchStatus(ArcadeDebugUiContext context, ArcadeDebugComponentSink sink) {
        Optional<MatchSummaryView> summary = context.value(CommonViewSlots.MATCH_SUMMARY);
        if (summary.isEmpty()) {
            sink.line("No active match view.");
            return;
        }
        MatchSummaryView match = summary.get();
        sink.line("Match: " + match.displayName() + " (" + match.matchId().value() + ")");
        sink.line("Mode: " + match.matchModeId().value() + "  Phase: " + match.phase());
        sink.line("Joined: " + match.joined());
        context.value(TdmViewSlots.CLIENT_STATE).ifPresent(stage ->
                sink.line("TDM stage: " + stage.stage())
        );
        context.value(CommonViewSlots.LOCAL_PLAYER).ifPresent(player ->
                sink.line("Player: " + player.playerId()
                        + "  presence=" + player.presence()
                        + "  life=" + player.lifeState()
                        + "  team=" + player.teamId().map(Object::toString).orElse("-")
                        + "  role=" + player.roleId().map(Object::toString).orElse("-"))
        );
        // The Leave button appears only once joined, so a client that has not joined is never
        // offered a leave command.
        if (match.joined()) {
            sink.button("Leave Match", () -> send(ArcadeClientCommands.LEAVE_MATCH, ArcadeClientCommands.LeaveMatchPayload.INSTANCE));
        }
    }

    /**
     * The availability line is printed even when already joined; only the button is suppressed
     * then. The button captures the match id from the summary read at render time.
     */
    private static void joinMatch(ArcadeDebugUiContext context, ArcadeDebugComponentSink sink) {
        Optional<MatchSummaryView> summary = context.value(CommonViewSlots.MATCH_SUMMARY);
        if (summary.isEmpty()) {
            sink.line("No match summary.");
            return;
        }
        MatchSummaryView match = summary.get();
        sink.line("Join available for " + match.displayName());
        if (!match.joined()) {
            sink.button("Join Match", () -> send(
                    ArcadeClientCommands.JOIN_MATCH,
                    new ArcadeClientCommands.JoinMatchPayload(match.matchId())
            ));
        }
    }

    /**
     * Emits one line and one choose-team button per team, in directory order. Player counts come
     * from the population view when present.
     */
    private static void teamSelector(ArcadeDebugUiContext context, ArcadeDebugComponentSink sink) {
        TeamDirectoryView directory = context.value(CommonViewSlots.TEAM_DIRECTORY).orElse(null);
        if (directory == null || directory.teams().isEmpty()) {
            sink.line("No team directory.");
            return;
        }
        TeamPopulationView population = context.value(CommonViewSlots.TEAM_POPULATION).orElse(null);
        for (TeamDirectoryView.TeamView team : directory.teams()) {
            // Scans the population list for the first entry whose team id equals this team's,
            // giving a linear scan per team. With no population view or no matching entry the
            // suffix is empty, so the line ends after the id, e.g. "Team: A (a)" instead of "Team:
            // A (a) players=4 connected=3 alive=2".
            String count = population == null ? "" : population.teams().stream()
                    .filter(value -> value.teamId().equals(team.teamId()))
                    .findFirst()
                    .map(value -> " players=" + value.players()
                            + " connected=" + value.connectedPlayers()
                            + " alive=" + value.alivePlayers())
                    .orElse("");
            sink.line("Team: " + team.displayName() + " (" + team.teamId().value() + ")" + count);
            sink.button("Team " + team.displayName(), () -> send(
                    TdmClientCommands.CHOOSE_TEAM,
                    new TdmClientCommands.ChooseTeamPayload(team.teamId())
            ));
        }
    }

    /**
     * Lists the roles of the single team named by the catalog, with one line and one choose-role
     * button per role.
     */
    private static void roleSelector(ArcadeDebugUiContext context, ArcadeDebugComponentSink sink) {
        RoleCatalogView catalog = context.value(CommonViewSlots.ROLE_CATALOG).orElse(null);
        if (catalog == null || catalog.roles().isEmpty()) {
            sink.line("No role catalog.");
            return;
        }
        sink.line("Roles for team " + catalog.teamId().value());
        for (RoleCatalogView.RoleView role : catalog.roles()) {
            sink.line("Role: " + role.displayName() + " (" + role.roleId().value() + ")");
            sink.button("Role " + role.displayName(), () -> send(
                    TdmClientCommands.CHOOSE_ROLE,
                    new TdmClientCommands.ChooseRolePayload(role.roleId())
            ));
        }
    }

    /**
     * Prints the target score, every team's score, the five highest-scoring players and the winner
     * when one is set. All scores go through formatScore.
     */
    private static void scoreboard(ArcadeDebugUiContext context, ArcadeDebugComponentSink sink) {
        ScoreboardView scoreboard = context.value(CommonViewSlots.SCOREBOARD).orElse(null);
        if (scoreboard == null) {
            sink.line("No scoreboard.");
            return;
        }
        sink.line("Target score: " + formatScore(scoreboard.targetScore()));
        scoreboard.teams().forEach(team ->
                sink.line(team.displayName() + ": " + formatScore(team.score()) + " (" + team.teamId().value() + ")")
        );
        // The reversed comparator puts the highest score first. Stream sorting is stable, so tied
        // players keep their scoreboard order before the cut at five.
        scoreboard.players().stream()
                .sorted(Comparator.comparingDouble(ScoreboardView.PlayerScoreView::score).reversed())
                .limit(5)
                .forEach(player -> sink.line("Player " + player.playerId().toString().substring(0, 8)
                        + ": " + formatScore(player.score())
                        + " k/d/x=" + player.kills() + "/" + player.deaths() + "/" + player.destroys()
                        + " team=" + player.teamId().map(TeamId::value).orElse("-")));
        scoreboard.winnerTeamId().ifPresent(winner -> sink.line("Winner: " + winner.value()));
    }

    /**
     * Reads four views independently, so any one may be missing without stopping the others. A
     * missing actor directory counts as 0 actors. The button helpers then re-check their own
     * inputs.
     */
    private static void deployment(ArcadeDebugUiContext context, ArcadeDebugComponentSink sink) {
        MatchArenaView arena = context.value(CommonViewSlots.MATCH_ARENA).orElse(null);
        BlueprintCatalogView catalog = context.value(CommonViewSlots.BLUEPRINT_CATALOG).orElse(null);
        ActorDirectoryView actors = context.value(CommonViewSlots.ACTOR_DIRECTORY).orElse(null);
        LocalPlayerView player = context.value(CommonViewSlots.LOCAL_PLAYER).orElse(null);
        if (player != null) {
            sink.line("Deploying player life=" + player.lifeState());
        }
        if (catalog != null) {
            sink.line("Blueprints: " + catalog.blueprints().size() + " for team " + catalog.teamId().value());
            catalog.blueprints().forEach(blueprint ->
                    sink.line("Blueprint: " + blueprint.displayName()
                            + " id=" + blueprint.blueprintId().value()
                            + " limit=" + blueprint.limit())
            );
        } else {
            sink.line("No blueprint catalog.");
        }
        if (arena != null) {
            sink.line("Arena: " + arena.displayName() + " areas=" + arena.areas().size());
            arena.areas().forEach(area -> sink.line("Area: " + area.areaId().value() + " tags=" + area.tags().size()));
        } else {
            sink.line("No arena view.");
        }
        sink.line("Actors: " + (actors == null ? 0 : actors.actors().size()));
        addDeployButtons(player, catalog, arena, sink);
        addMountButtons(actors, sink);
    }

    /**
     * Adds buttons only when there is a non-empty catalog, an arena and a local player with a
     * team; otherwise it returns silently. It makes one button per blueprint per matching area. A
     * blueprint with two deploy areas for the team therefore gets two buttons with the same label,
     * which differ only in the area id sent.
     */
    private static void addDeployButtons(
            LocalPlayerView player,
            BlueprintCatalogView catalog,
            MatchArenaView arena,
            ArcadeDebugComponentSink sink
    ) {
        // A missing player and a player without a team both end up as an empty team, which skips
        // every button.
        Optional<TeamId> teamId = player == null ? Optional.empty() : player.teamId();
        if (catalog == null || catalog.blueprints().isEmpty() || arena == null || teamId.isEmpty()) {
            return;
        }
        for (BlueprintCatalogView.BlueprintOptionView blueprint : catalog.blueprints()) {
            for (MatchArenaView.ArenaAreaView area : arena.areas()) {
                if (!isDeployArea(area, teamId.get())) {
                    continue;
                }
                sink.button("Deploy " + blueprint.displayName(), () -> send(
                        TdmClientCommands.DEPLOY_AND_MOUNT,
                        new TdmClientCommands.DeployAndMountPayload(blueprint.blueprintEntryId(), area.areaId())
                ));
            }
        }
    }

    /**
     * Offers a mount button for every free slot on every loaded body of every actor. Each button
     * is preceded by a line naming the actor, body and mount, since the button label shows only
     * the mount id.
     */
    private static void addMountButtons(ActorDirectoryView actors, ArcadeDebugComponentSink sink) {
        if (actors == null || actors.actors().isEmpty()) {
            return;
        }
        for (ActorDirectoryView.ActorView actor : actors.actors()) {
            for (ActorDirectoryView.BodyView body : actor.bodies()) {
                // Bodies in any lifecycle state other than LOADED are skipped, so none of their
                // slots are offered.
                if (body.lifecycle() != BodyLifecycle.LOADED) {
                    continue;
                }
                for (ActorDirectoryView.MountSlotView mount : body.mounts()) {
                    // Slots that already have an occupant player are skipped.
                    if (mount.occupantPlayerId().isPresent()) {
                        continue;
                    }
                    sink.line("Mount option: actor=" + actor.actorId().value()
                            + " body=" + body.bodyId()
                            + " mount=" + mount.mountId().value());
                    sink.button("Mount " + mount.mountId().value(), () -> send(
                            TdmClientCommands.MOUNT,
                            new TdmClientCommands.MountPayload(actor.actorId(), body.bodyId(), mount.mountId())
                    ));
                }
            }
        }
    }

    /**
     * An area qualifies only if it carries both the generic deploy tag and the tag built for this
     * team; either tag alone is not enough.
     */
    private static boolean isDeployArea(MatchArenaView.ArenaAreaView area, TeamId teamId) {
        return area.tags().contains(TdmTags.DEPLOY_AREA) && area.tags().contains(TdmTags.team(teamId));
    }

    /**
     * Lists each mount the local player is in as actor, body and mount ids. It offers no buttons.
     */
    private static void combatHud(ArcadeDebugUiContext context, ArcadeDebugComponentSink sink) {
        LocalMountView mounts = context.value(CommonViewSlots.LOCAL_MOUNT).orElse(null);
        if (mounts == null || mounts.mounts().isEmpty()) {
            sink.line("No local mounts.");
            return;
        }
        mounts.mounts().forEach(mount -> sink.line("Mounted: actor=" + mount.actorId().value()
                + " body=" + mount.bodyId()
                + " mount=" + mount.mountId().value()));
    }

    /**
     * Informational only: it adds no button and shows the current life state when the local player
     * view is present.
     */
    private static void respawn(ArcadeDebugUiContext context, ArcadeDebugComponentSink sink) {
        sink.line("Respawn is driven by Minecraft death screen fact.");
        context.value(CommonViewSlots.LOCAL_PLAYER).ifPresent(player -> sink.line("Current life state: " + player.lifeState()));
    }

    /**
     * Prints a heading and then the full scoreboard output, so "No scoreboard." appears under the
     * heading when that view is absent.
     */
    private static void results(ArcadeDebugUiContext context, ArcadeDebugComponentSink sink) {
        sink.line("Results");
        scoreboard(context, sink);
    }

    /**
     * The shared type parameter ties the payload type to the command type at compile time. Each
     * call makes a new random UUID, so repeated clicks produce distinct envelopes.
     */
    private static <T> void send(ClientCommandType<T> type, T payload) {
        ArcadeClientSession.sendCommand(type.envelope(UUID.randomUUID(), payload));
    }

    /**
     * Values within 0.0001 of the nearest integer print with no decimals; all others print with
     * one. For example, 12.00005 prints "12", 7.5 prints "7.5" and 3.04 prints "3.0".
     */
    private static String formatScore(double score) {
        if (Math.abs(score - Math.rint(score)) < 0.0001d) {
            // Locale.ROOT keeps the output independent of the default locale, so the decimal
            // separator is always a period.
            return String.format(Locale.ROOT, "%.0f", score);
        }
        return String.format(Locale.ROOT, "%.1f", score);
    }
}
