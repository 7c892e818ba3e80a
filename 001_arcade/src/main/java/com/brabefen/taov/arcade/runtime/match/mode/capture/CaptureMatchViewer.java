/*
 * Turns a capture-mode match state into per-viewer view slots for a client. resolveScopes first
 * cuts the requested scopes down to what this mode supports and what the viewer may see. buildView
 * then fills a ViewBuilder: it always writes the match summary, the client stage and the boundary
 * status, then adds optional slots gated by the granted scopes and by whether the viewer has
 * joined. Team-restricted content (deploy areas, dynamic deploy areas, actors, deployment options)
 * is filtered by the viewer's team, and a null team means none of it is visible. The singleton
 * keeps no mutable state, so every slot is rebuilt from the context and state passed in.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.config.AreaGeometry;
import com.brabefen.taov.arcade.runtime.config.ArenaAreaConfig;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.config.BlueprintConfig;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.config.LoadoutSlotConfig;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorHudMarkerProjection;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorTeamAccessRules;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.common.DeployCompatibilityRules;
import com.brabefen.taov.arcade.runtime.match.mode.common.DynamicDeployAreaTeamAccess;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.DynamicDeployAreaState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmBoundaryStatusView;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientStage;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientStateView;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmViewSlots;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerMountRef;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.match.state.TeamState;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;
import com.brabefen.taov.arcade.runtime.view.CommonViewScopes;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.MatchViewContext;
import com.brabefen.taov.arcade.runtime.view.MatchViewer;
import com.brabefen.taov.arcade.runtime.view.ViewBuilder;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Stateless singleton viewer for capture matches; all data comes from the method arguments, so one
 * shared instance can serve every viewer.
 */
public enum CaptureMatchViewer implements MatchViewer<CaptureModeState> {
    INSTANCE;

    /**
     * Every scope this viewer can answer; any requested scope outside this set is dropped in
     * resolveScopes, and CAPTURE_POINTS is the only mode-specific entry.
     */
    private static final ViewScopes SUPPORTED_SCOPES = ViewScopes.of(
            CommonViewScopes.CORE,
            CommonViewScopes.SCOREBOARD,
            CommonViewScopes.ARENA,
            CommonViewScopes.TEAM_DIRECTORY,
            CommonViewScopes.ROLE_CATALOG,
            CommonViewScopes.BLUEPRINT_CATALOG,
            CommonViewScopes.DEPLOYMENT_OPTIONS,
            CommonViewScopes.LOCAL_MOUNT,
            CommonViewScopes.ACTORS,
            CommonViewScopes.ACTOR_HUD_MARKERS,
            CaptureViewScopes.CAPTURE_POINTS
    );

    @Override
    public ViewScopes resolveScopes(MatchViewContext context, MatchState<CaptureModeState> state, ViewScopes requestedScopes) {
        // CORE is added back after the intersection, so it is granted even when the client did not
        // ask for it; e.g. a request for {ARENA, ACTORS} becomes {ARENA, ACTORS, CORE} before the
        // checks below.
        ViewScopes granted = requestedScopes.intersect(SUPPORTED_SCOPES).with(CommonViewScopes.CORE);
        PlayerState player = state.players().player(context.viewerPlayerId()).orElse(null);
        // A viewer counts as joined only if a player record exists and its presence is not LEFT;
        // buildView repeats this exact test, so both must change together.
        boolean joined = player != null && player.presence() != PlayerPresence.LEFT;
        if (!joined) {
            // Viewers who have not joined or have left keep at most CORE and SCOREBOARD; e.g. a
            // request for {ARENA, SCOREBOARD} yields {SCOREBOARD, CORE}, so ARENA and
            // CAPTURE_POINTS never reach buildView for them.
            return granted.intersect(ViewScopes.of(CommonViewScopes.CORE, CommonViewScopes.SCOREBOARD))
                    .with(CommonViewScopes.CORE);
        }
        if (player.teamId().isEmpty()) {
            // The role catalog, the blueprint catalog and the deployment options all need a team,
            // so they are removed until one is chosen, while TEAM_DIRECTORY stays so the viewer
            // can pick a team.
            granted = granted
                    .without(CommonViewScopes.ROLE_CATALOG)
                    .without(CommonViewScopes.BLUEPRINT_CATALOG)
                    .without(CommonViewScopes.DEPLOYMENT_OPTIONS);
        }
        return granted;
    }

    @Override
    public void buildView(MatchViewContext context, MatchState<CaptureModeState> state, ViewScopes scopes, ViewBuilder builder) {
        PlayerState player = state.players().player(context.viewerPlayerId()).orElse(null);
        // Same joined rule as resolveScopes; past the early return below, player is known to be
        // non-null.
        boolean joined = player != null && player.presence() != PlayerPresence.LEFT;
        builder.put(CommonViewSlots.MATCH_SUMMARY, new MatchSummaryView(
                state.core().matchId(),
                context.installConfig().matchConfig().displayName(),
                context.matchModeId(),
                state.core().phase(),
                joined
        ));
        // Client stage and boundary status are written for every viewer, joined or not, because
        // both handle a null or absent player themselves.
        builder.put(TdmViewSlots.CLIENT_STATE, new TdmClientStateView(clientStage(state, player, joined)));
        builder.put(TdmViewSlots.BOUNDARY_STATUS, boundaryStatus(state, player));

        if (scopes.contains(CommonViewScopes.SCOREBOARD)) {
            builder.put(CommonViewSlots.SCOREBOARD, scoreboard(state));
        }
        if (scopes.contains(CommonViewScopes.ARENA)) {
            // playerTeam can return null here, and in that case the arena view hides every area
            // tagged as a deploy area.
            builder.put(CommonViewSlots.MATCH_ARENA, arena(context, state, playerTeam(player)));
        }
        if (scopes.contains(CaptureViewScopes.CAPTURE_POINTS)) {
            builder.put(CaptureViewSlots.CAPTURE_POINTS, capturePoints(state));
        }
        // Non-joined viewers receive only the public slots above; everything after this point
        // reads fields of player directly.
        if (!joined) {
            return;
        }

        builder.put(CommonViewSlots.LOCAL_PLAYER, new LocalPlayerView(
                player.playerId(),
                player.presence(),
                player.teamId(),
                player.roleId(),
                player.lifeState()
        ));
        if (scopes.contains(CommonViewScopes.TEAM_DIRECTORY)) {
            builder.put(CommonViewSlots.TEAM_DIRECTORY, teamDirectory(state));
            // The team directory and the team population share one scope, so they are always sent
            // together.
            builder.put(CommonViewSlots.TEAM_POPULATION, teamPopulation(state));
        }
        if (scopes.contains(CommonViewScopes.ROLE_CATALOG)) {
            // The role catalog is emitted only when the player's team id also resolves in
            // state.teams(); a team id with no team state produces no slot at all.
            player.teamId()
                    .flatMap(state.teams()::team)
                    .ifPresent(team -> builder.put(CommonViewSlots.ROLE_CATALOG, roleCatalog(team)));
        }
        if (scopes.contains(CommonViewScopes.BLUEPRINT_CATALOG)) {
            // Unlike the role catalog, the blueprint catalog is written for any team id, even one
            // with no install binding, in which case its list is empty.
            player.teamId().ifPresent(teamId -> builder.put(CommonViewSlots.BLUEPRINT_CATALOG, blueprintCatalog(context, teamId)));
        }
        if (scopes.contains(CommonViewScopes.DEPLOYMENT_OPTIONS)) {
            player.teamId().ifPresent(teamId -> builder.put(CommonViewSlots.DEPLOY_AREA_BLUEPRINT_OPTIONS, deploymentOptions(context, state, teamId)));
        }
        if (scopes.contains(CommonViewScopes.LOCAL_MOUNT)) {
            builder.put(CommonViewSlots.LOCAL_MOUNT, localMount(state, player));
        }
        if (scopes.contains(CommonViewScopes.ACTORS)) {
            builder.put(CommonViewSlots.ACTOR_DIRECTORY, actorDirectory(state, playerTeam(player)));
        }
        if (scopes.contains(CommonViewScopes.ACTOR_HUD_MARKERS)) {
            // The marker projection receives the same possibly-null team as the actor directory.
            builder.put(CommonViewSlots.ACTOR_HUD_MARKERS, ActorHudMarkerProjection.project(state, playerTeam(player)));
        }
    }

    /**
     * Collapses "no player" and "player without a team" into null, which the visibility helpers
     * treat as a viewer who may see no team-gated content.
     */
    private TeamId playerTeam(PlayerState player) {
        return player == null ? null : player.teamId().orElse(null);
    }

    /**
     * Checks run in priority order: match phase first, then join status, team, role, and life
     * state. For example, a joined player with a team and a role still gets ENDING while the phase
     * is ENDING, and a non-joined viewer gets CLOSED once the match is closed.
     */
    private TdmClientStage clientStage(
            MatchState<CaptureModeState> state,
            PlayerState player,
            boolean joined
    ) {
        if (state.core().phase() == MatchPhase.CLOSED) {
            return TdmClientStage.CLOSED;
        }
        if (state.core().phase() == MatchPhase.ENDING) {
            return TdmClientStage.ENDING;
        }
        if (!joined) {
            return TdmClientStage.NOT_JOINED;
        }
        if (player.teamId().isEmpty()) {
            return TdmClientStage.CHOOSE_TEAM;
        }
        if (player.roleId().isEmpty()) {
            return TdmClientStage.CHOOSE_ROLE;
        }
        // This switch expression must cover every PlayerLifeState constant; JOINED and DEPLOYING
        // both map to DEPLOY because the player has a role but is not yet alive on the field.
        return switch (player.lifeState()) {
            case ALIVE -> TdmClientStage.ALIVE;
            case DEAD -> TdmClientStage.DEAD;
            case JOINED, DEPLOYING -> TdmClientStage.DEPLOY;
        };
    }

    private ScoreboardView scoreboard(MatchState<CaptureModeState> state) {
        var teams = new ArrayList<ScoreboardView.TeamScoreView>();
        // Team rows follow the iteration order of the teams map, and each score is read from the
        // mode state by team id.
        state.teams().teams().values().forEach(team -> teams.add(new ScoreboardView.TeamScoreView(
                team.teamId(),
                team.displayName(),
                state.mode().score(team.teamId())
        )));
        var players = new ArrayList<ScoreboardView.PlayerScoreView>();
        // Player rows come from the mode's stats map, not from the player list. A player without
        // stats is left out, and a stats entry whose player is no longer in state.players() gets
        // an empty team.
        state.mode().playerStatsById().forEach((playerId, stats) -> players.add(new ScoreboardView.PlayerScoreView(
                playerId,
                state.players().player(playerId).flatMap(PlayerState::teamId),
                stats.score(),
                stats.kills(),
                stats.deaths(),
                stats.destroys()
        )));
        return new ScoreboardView(teams, players, state.mode().scoreLimit(), state.mode().winnerTeamId());
    }

    private TdmBoundaryStatusView boundaryStatus(MatchState<CaptureModeState> state, PlayerState player) {
        // Players who are missing or not alive are reported as safe, with the full grace budget,
        // because the boundary only applies to living players.
        int maxGraceTicks = state.mode().actionAreaGraceTicks();
        if (player == null || player.lifeState() != PlayerLifeState.ALIVE) {
            return TdmBoundaryStatusView.safe(maxGraceTicks);
        }
        int remainingGraceTicks = state.mode().actionAreaGraceTicksOrDefault(player.playerId());
        // The third argument flags that the grace timer is running. With a maximum of 100 ticks,
        // 60 remaining gives true and 100 remaining gives false.
        return new TdmBoundaryStatusView(remainingGraceTicks, maxGraceTicks, remainingGraceTicks < maxGraceTicks);
    }

    private MatchArenaView arena(MatchViewContext context, MatchState<CaptureModeState> state, TeamId viewerTeamId) {
        // Static areas come from the install config, and per-match runtime data (deploy pose,
        // teleport target) is attached when the arena state holds that area.
        ArenaConfig config = context.installConfig().arena();
        var areas = new ArrayList<MatchArenaView.ArenaAreaView>();
        for (ArenaAreaConfig area : config.areas()) {
            if (!visibleArenaArea(area.tags(), viewerTeamId)) {
                continue;
            }
            // If the runtime state has no entry for a configured area, the area is still listed,
            // with an empty deploy pose and an empty teleport target.
            ArenaAreaState runtimeArea = state.arena().area(area.areaId()).orElse(null);
            areas.add(new MatchArenaView.ArenaAreaView(
                    area.areaId(),
                    area.tags(),
                    areaView(config.levelId(), area.area()),
                    runtimeArea == null ? java.util.Optional.empty() : runtimeArea.deployPose(),
                    runtimeArea == null ? java.util.Optional.empty() : runtimeArea.teleportTarget()
            ));
        }
        for (DynamicDeployAreaState dynamicArea : state.mode().dynamicDeployAreas()) {
            // Dynamic areas are listed only when they carry the deploy-area tag and the team
            // access check passes for the viewer's team.
            if (!dynamicArea.tags().contains(ArcadeMatchTags.DEPLOY_AREA)
                    || !visibleDynamicArea(state, dynamicArea, viewerTeamId)) {
                continue;
            }
            // A dynamic area takes its level id from the dimension of the body it is attached to,
            // not from the arena config, so its center and bounds are expressed in that level.
            String levelId = dynamicArea.bodyId().dimension().location().toString();
            BoxAreaGeometry modelBox = dynamicArea.modelBox();
            // Dynamic areas use the geometry kind "dynamic_box", with no bounds in the AreaView
            // itself; the box bounds and the body id are carried in the DynamicAreaView instead,
            // and the pose and teleport fields stay empty.
            areas.add(new MatchArenaView.ArenaAreaView(
                    dynamicArea.runtimeAreaId(),
                    dynamicArea.tags(),
                    new MatchArenaView.AreaView(
                            "dynamic_box",
                            modelBox.center(levelId),
                            java.util.Optional.empty()
                    ),
                    java.util.Optional.empty(),
                    java.util.Optional.empty(),
                    java.util.Optional.of(new MatchArenaView.DynamicAreaView(
                            dynamicArea.bodyId().id(),
                            levelId,
                            boxBounds(modelBox)
                    ))
            ));
        }
        // The view carries both the configured arena id and the arena id held in the match state,
        // plus the main area, which is not filtered by team.
        return new MatchArenaView(
                config.id(),
                state.arena().arenaId(),
                config.displayName(),
                config.levelId(),
                config.tags(),
                areaView(config.levelId(), config.mainArea()),
                areas
        );
    }

    /**
     * Areas without the deploy-area tag, including those with null tags, are visible to everyone.
     * A deploy area is visible only to the team whose tag it carries: tags {DEPLOY_AREA,
     * team(red)} are hidden from a blue viewer and from a viewer with no team.
     */
    private boolean visibleArenaArea(Set<ArcadeTag> tags, TeamId viewerTeamId) {
        if (tags == null || !tags.contains(ArcadeMatchTags.DEPLOY_AREA)) {
            return true;
        }
        return viewerTeamId != null && tags.contains(ArcadeMatchTags.team(viewerTeamId));
    }

    /**
     * Box geometry is reported as "box" with explicit bounds; any other geometry type becomes
     * "unknown" with only its center.
     */
    private MatchArenaView.AreaView areaView(String levelId, AreaGeometry geometry) {
        if (geometry instanceof BoxAreaGeometry box) {
            return new MatchArenaView.AreaView("box", box.center(levelId), java.util.Optional.of(boxBounds(box)));
        }
        return new MatchArenaView.AreaView("unknown", geometry.center(levelId), java.util.Optional.empty());
    }

    private MatchArenaView.BoxBoundsView boxBounds(BoxAreaGeometry box) {
        return new MatchArenaView.BoxBoundsView(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }

    private TeamDirectoryView teamDirectory(MatchState<CaptureModeState> state) {
        var teams = new ArrayList<TeamDirectoryView.TeamView>();
        state.teams().teams().values().forEach(team -> teams.add(new TeamDirectoryView.TeamView(
                team.teamId(),
                team.displayName(),
                team.tags()
        )));
        return new TeamDirectoryView(teams);
    }

    /**
     * Counts are rebuilt per team by scanning all players, so the cost grows as teams times
     * players. Players who have LEFT, or who are on another team or no team, are skipped.
     */
    private TeamPopulationView teamPopulation(MatchState<CaptureModeState> state) {
        var teams = new ArrayList<TeamPopulationView.TeamPopulation>();
        state.teams().teams().values().forEach(team -> {
            int players = 0;
            int connected = 0;
            int alive = 0;
            for (PlayerState player : state.players().players()) {
                if (player.presence() == PlayerPresence.LEFT || player.teamId().filter(team.teamId()::equals).isEmpty()) {
                    continue;
                }
                // The players count includes every non-LEFT presence, but connected counts only
                // CONNECTED, and alive counts by life state regardless of connection. For example,
                // a team with one connected live player, one live player with another non-LEFT
                // presence, and one who left reports players 2, connected 1, alive 2.
                players++;
                if (player.presence() == PlayerPresence.CONNECTED) {
                    connected++;
                }
                if (player.lifeState() == PlayerLifeState.ALIVE) {
                    alive++;
                }
            }
            teams.add(new TeamPopulationView.TeamPopulation(team.teamId(), players, connected, alive));
        });
        return new TeamPopulationView(teams);
    }

    private RoleCatalogView roleCatalog(TeamState team) {
        var roles = new ArrayList<RoleCatalogView.RoleView>();
        // Roles follow the order of team.roles(), and each role's loadout is reduced to slot and
        // item-id pairs.
        team.roles().forEach(roleId -> roles.add(new RoleCatalogView.RoleView(
                roleId,
                team.roleDisplayName(roleId),
                roleLoadout(team.roleLoadout(roleId))
        )));
        return new RoleCatalogView(team.teamId(), roles);
    }

    /**
     * Slots whose item id is missing, JSON null or blank are dropped; the result is an
     * unmodifiable copy.
     */
    private List<RoleCatalogView.LoadoutItemView> roleLoadout(List<LoadoutSlotConfig> loadout) {
        var items = new ArrayList<RoleCatalogView.LoadoutItemView>();
        for (LoadoutSlotConfig slot : loadout) {
            String itemId = itemId(slot);
            if (!itemId.isBlank()) {
                items.add(new RoleCatalogView.LoadoutItemView(slot.slot(), itemId));
            }
        }
        return List.copyOf(items);
    }

    private String itemId(LoadoutSlotConfig slot) {
        // Reads only the "id" member of the slot's item-stack JSON; a missing or JSON-null id
        // yields an empty string, which roleLoadout then skips.
        JsonObject itemStack = slot.itemStack();
        return itemStack.has("id") && !itemStack.get("id").isJsonNull()
                ? itemStack.get("id").getAsString()
                : "";
    }

    private BlueprintCatalogView blueprintCatalog(MatchViewContext context, TeamId teamId) {
        var blueprints = new ArrayList<BlueprintCatalogView.BlueprintOptionView>();
        // Only the first install binding for the team is used; when none matches, the catalog is
        // still returned with an empty blueprint list.
        context.installConfig().teams().stream()
                .filter(binding -> binding.teamId().equals(teamId))
                .findFirst()
                .ifPresent(binding -> {
                    for (BlueprintConfig blueprint : binding.teamConfig().blueprints()) {
                        blueprints.add(new BlueprintCatalogView.BlueprintOptionView(
                                blueprint.blueprintEntryId(),
                                blueprint.blueprintId(),
                                blueprint.displayName(),
                                blueprint.tags(),
                                blueprint.actorTypeId(),
                                blueprint.limit()
                        ));
                    }
                });
        return new BlueprintCatalogView(teamId, blueprints);
    }

    private DeployAreaBlueprintOptionsView deploymentOptions(
            MatchViewContext context,
            MatchState<CaptureModeState> state,
            TeamId teamId
    ) {
        List<BlueprintConfig> blueprints = teamBlueprints(context, teamId);
        // LinkedHashMap keeps static areas ahead of dynamic ones in the output. If a dynamic area
        // reuses a static area's id, its list replaces the static one but keeps the static entry's
        // position.
        var blueprintsByArea = new LinkedHashMap<ArenaAreaId, List<com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId>>();
        ArenaConfig arena = context.installConfig().arena();
        for (ArenaAreaConfig area : arena.areas()) {
            // The same deploy-area and team-tag checks as the arena view apply, so options are
            // offered only for areas this team can see.
            if (!area.tags().contains(ArcadeMatchTags.DEPLOY_AREA) || !visibleArenaArea(area.tags(), teamId)) {
                continue;
            }
            // A visible deploy area with no compatible blueprint is still listed, mapped to an
            // empty list.
            blueprintsByArea.put(area.areaId(), allowedBlueprints(area.tags(), blueprints));
        }
        for (DynamicDeployAreaState dynamicArea : state.mode().dynamicDeployAreas()) {
            if (!dynamicArea.tags().contains(ArcadeMatchTags.DEPLOY_AREA)
                    || !visibleDynamicArea(state, dynamicArea, teamId)) {
                continue;
            }
            blueprintsByArea.put(dynamicArea.runtimeAreaId(), allowedBlueprints(dynamicArea.tags(), blueprints));
        }
        return new DeployAreaBlueprintOptionsView(blueprintsByArea);
    }

    private List<BlueprintConfig> teamBlueprints(MatchViewContext context, TeamId teamId) {
        // Same first-binding lookup as blueprintCatalog, returning an empty list when the team has
        // no binding, so deploymentOptions still lists areas.
        return context.installConfig().teams().stream()
                .filter(binding -> binding.teamId().equals(teamId))
                .findFirst()
                .map(binding -> binding.teamConfig().blueprints())
                .orElseGet(List::of);
    }

    /**
     * Keeps the blueprints whose tags DeployCompatibilityRules accepts for the area's tags,
     * preserving the team's blueprint order, and returns an unmodifiable copy.
     */
    private static List<com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId> allowedBlueprints(
            Set<ArcadeTag> areaTags,
            List<BlueprintConfig> blueprints
    ) {
        var allowed = new ArrayList<com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId>();
        for (BlueprintConfig blueprint : blueprints) {
            if (DeployCompatibilityRules.allows(areaTags, blueprint.tags())) {
                allowed.add(blueprint.blueprintEntryId());
            }
        }
        return List.copyOf(allowed);
    }

    private LocalMountView localMount(MatchState<CaptureModeState> state, PlayerState player) {
        var mounts = new ArrayList<LocalMountView.MountView>();
        // Lists every mount the viewer occupies according to the occupancy state, each with the
        // tick at which it was observed.
        for (PlayerMountRef mount : state.actorOccupancy().mountsOf(player.playerId())) {
            mounts.add(new LocalMountView.MountView(
                    mount.actorId(),
                    mount.bodyId(),
                    mount.mountId(),
                    mount.tags(),
                    mount.observedTick()
            ));
        }
        return new LocalMountView(mounts);
    }

    private ActorDirectoryView actorDirectory(MatchState<CaptureModeState> state, TeamId viewerTeamId) {
        var actors = new ArrayList<ActorDirectoryView.ActorView>();
        // Invisible actors are skipped entirely. Each visible actor is expanded into its bodies,
        // and each body into its mount slots, with their occupants and local positions.
        for (ActorState actor : state.actors().actors()) {
            if (!visibleActor(state, actor, viewerTeamId)) {
                continue;
            }
            var bodies = new ArrayList<ActorDirectoryView.BodyView>();
            for (var body : actor.bodies()) {
                var mounts = new ArrayList<ActorDirectoryView.MountSlotView>();
                body.mountSnapshot().slots().forEach(mount -> mounts.add(new ActorDirectoryView.MountSlotView(
                        mount.mountId(),
                        mount.tags(),
                        mount.occupantPlayerId(),
                        mount.localPosition()
                )));
                bodies.add(new ActorDirectoryView.BodyView(
                        body.bodyId(),
                        body.lifecycle(),
                        body.lastKnownPose(),
                        body.lastObservedTick(),
                        mounts
                ));
            }
            actors.add(new ActorDirectoryView.ActorView(
                    actor.actorId(),
                    actor.anchorBodyId(),
                    actor.blueprintId(),
                    bodies,
                    actor.lastObservedTick()
            ));
        }
        return new ActorDirectoryView(actors);
    }

    private boolean visibleActor(MatchState<CaptureModeState> state, ActorState actor, TeamId viewerTeamId) {
        // A viewer without a team sees no actors, and deleted actors are hidden from everyone.
        if (viewerTeamId == null || actor.isDeleted()) {
            return false;
        }
        // Team access is checked against all team ids present in the match state.
        if (!ActorTeamAccessRules.allows(state.mode(), actor, viewerTeamId, state.teams().teams().keySet())) {
            return false;
        }
        java.util.Set<TeamId> mountedTeams = state.actorOccupancy().mountedTeams(actor.actorId());
        // If any players are mounted, the viewer's team must be among their teams. An actor
        // mounted only by red is hidden from blue, while an unmounted actor stays visible once the
        // access rules pass.
        return mountedTeams.isEmpty() || mountedTeams.contains(viewerTeamId);
    }

    private boolean visibleDynamicArea(
            MatchState<CaptureModeState> state,
            DynamicDeployAreaState dynamicArea,
            TeamId viewerTeamId
    ) {
        // A null team short-circuits to false before DynamicDeployAreaTeamAccess is consulted.
        return viewerTeamId != null && DynamicDeployAreaTeamAccess.allows(state, dynamicArea, viewerTeamId);
    }

    private CapturePointsView capturePoints(MatchState<CaptureModeState> state) {
        var points = new ArrayList<CapturePointView>();
        // Capture points are read from the capture-point module on the mode state, in the module's
        // order, with owner, progress team, progress, contested flag and per-team player counts
        // copied into each view.
        state.mode().requireModule(CapturePointStateModule.class).points().forEach(point -> points.add(new CapturePointView(
                point.areaId(),
                point.displayLabel(),
                point.ownerTeam(),
                point.progressTeam(),
                point.progress(),
                point.contested(),
                point.playersByTeam()
        )));
        return new CapturePointsView(points);
    }
}
