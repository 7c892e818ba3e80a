/*
 * Turns a team-deathmatch match state into per-viewer view slots in two steps. resolveScopes cuts
 * the requested scopes down to what this viewer may see. buildView then fills a ViewBuilder for
 * the scopes it is handed. Summary, client stage and boundary status are written for every viewer,
 * while scoreboard and arena depend on their scopes; everything after that needs a joined player
 * and is filtered by the viewer's team. The private predicates visibleArenaArea,
 * visibleDynamicArea and visibleActor decide team visibility, and the last two also apply fleet
 * objective ownership when the mode state is a FleetModeState.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.config.AreaGeometry;
import com.brabefen.taov.arcade.runtime.config.ArenaAreaConfig;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.config.BlueprintConfig;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.config.LoadoutSlotConfig;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorHudMarkerProjection;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorTeamAccessRules;
import com.brabefen.taov.arcade.runtime.match.mode.common.DeployCompatibilityRules;
import com.brabefen.taov.arcade.runtime.match.mode.common.DynamicDeployAreaTeamAccess;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetModeState;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetObjectiveState;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetObjectiveStatus;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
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
import java.util.Optional;

/**
 * The enum has one constant and no mutable fields, so the same INSTANCE serves every match and
 * viewer.
 */
public enum TdmMatchViewer implements MatchViewer<TdmModeState> {
    INSTANCE;

    /**
     * This is the upper bound on what this viewer answers: resolveScopes drops any requested scope
     * outside it before applying per-player limits.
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
            CommonViewScopes.ACTOR_HUD_MARKERS
    );

    @Override
    public ViewScopes resolveScopes(MatchViewContext context, MatchState<TdmModeState> state, ViewScopes requestedScopes) {
        // Intersecting first and then adding CORE means CORE is granted even when not requested;
        // for example, a request for SCOREBOARD plus an unsupported scope yields CORE and
        // SCOREBOARD.
        ViewScopes granted = requestedScopes.intersect(SUPPORTED_SCOPES).with(CommonViewScopes.CORE);
        PlayerState player = state.players().player(context.viewerPlayerId()).orElse(null);
        // A player record whose presence is LEFT is treated the same as having no record at all.
        boolean joined = player != null && player.presence() != PlayerPresence.LEFT;
        if (!joined) {
            // A viewer who has not joined or has left is capped at CORE and SCOREBOARD, so a
            // spectator asking for ARENA and ACTORS receives neither.
            return granted.intersect(ViewScopes.of(CommonViewScopes.CORE, CommonViewScopes.SCOREBOARD)).with(CommonViewScopes.CORE);
        }
        // The catalog and deployment scopes are keyed by team, so a teamless player loses them;
        // ARENA, ACTORS and markers stay granted, and their builders hide team-specific content
        // when the team is null.
        if (player.teamId().isEmpty()) {
            granted = granted
                    .without(CommonViewScopes.ROLE_CATALOG)
                    .without(CommonViewScopes.BLUEPRINT_CATALOG)
                    .without(CommonViewScopes.DEPLOYMENT_OPTIONS);
        }
        return granted;
    }

    @Override
    public void buildView(MatchViewContext context, MatchState<TdmModeState> state, ViewScopes scopes, ViewBuilder builder) {
        PlayerState player = state.players().player(context.viewerPlayerId()).orElse(null);
        // The joined test repeats the one in resolveScopes because this method sees only the
        // scopes, yet it needs the same answer to decide whether the player-specific slots below
        // are built.
        boolean joined = player != null && player.presence() != PlayerPresence.LEFT;
        builder.put(CommonViewSlots.MATCH_SUMMARY, new MatchSummaryView(
                state.core().matchId(),
                context.installConfig().matchConfig().displayName(),
                context.matchModeId(),
                state.core().phase(),
                joined
        ));
        // Both the client stage and the boundary status accept a null player, which is why they
        // are written before the joined check.
        builder.put(TdmViewSlots.CLIENT_STATE, new TdmClientStateView(clientStage(state, player, joined)));
        builder.put(TdmViewSlots.BOUNDARY_STATUS, boundaryStatus(state, player));
        if (scopes.contains(CommonViewScopes.SCOREBOARD)) {
            builder.put(CommonViewSlots.SCOREBOARD, scoreboard(state));
        }
        if (scopes.contains(CommonViewScopes.ARENA)) {
            // The viewer team may be null here, and then the arena shows only areas without the
            // deploy-area tag.
            builder.put(CommonViewSlots.MATCH_ARENA, arena(context, state, playerTeam(player)));
        }
        // Everything past this point dereferences player, which is non-null because joined
        // requires it.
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
            builder.put(CommonViewSlots.TEAM_POPULATION, teamPopulation(state));
        }
        if (scopes.contains(CommonViewScopes.ROLE_CATALOG)) {
            // The role catalog is only emitted when the player's team id resolves to a TeamState;
            // an id missing from state.teams() produces no slot.
            player.teamId()
                    .flatMap(state.teams()::team)
                    .ifPresent(team -> builder.put(CommonViewSlots.ROLE_CATALOG, roleCatalog(team)));
        }
        if (scopes.contains(CommonViewScopes.BLUEPRINT_CATALOG)) {
            player.teamId().ifPresent(teamId -> builder.put(CommonViewSlots.BLUEPRINT_CATALOG, blueprintCatalog(context, teamId)));
        }
        if (scopes.contains(CommonViewScopes.DEPLOYMENT_OPTIONS)) {
            // Deployment options are computed per team from config and dynamic state, so they are
            // skipped rather than emitted empty when the player has no team.
            player.teamId().ifPresent(teamId -> builder.put(CommonViewSlots.DEPLOY_AREA_BLUEPRINT_OPTIONS, deploymentOptions(context, state, teamId)));
        }
        if (scopes.contains(CommonViewScopes.LOCAL_MOUNT)) {
            builder.put(CommonViewSlots.LOCAL_MOUNT, localMount(state, player));
        }
        if (scopes.contains(CommonViewScopes.ACTORS)) {
            // A teamless viewer passes a null team, which visibleActor rejects for every actor, so
            // the directory is written but empty.
            builder.put(CommonViewSlots.ACTOR_DIRECTORY, actorDirectory(state, playerTeam(player)));
        }
        if (scopes.contains(CommonViewScopes.ACTOR_HUD_MARKERS)) {
            builder.put(CommonViewSlots.ACTOR_HUD_MARKERS, ActorHudMarkerProjection.project(state, playerTeam(player)));
        }
    }

    /**
     * Returns null both for a missing viewer and for a player with no team; the visibility
     * predicates treat either as a spectator.
     */
    private TeamId playerTeam(PlayerState player) {
        return player == null ? null : player.teamId().orElse(null);
    }

    /**
     * Checks run in a fixed order: match phase first, so CLOSED or ENDING overrides any player
     * condition, then joining, team, role and life state. For example, a joined player with a team
     * and a role whose life state is DEPLOYING maps to DEPLOY.
     */
    private TdmClientStage clientStage(MatchState<TdmModeState> state, PlayerState player, boolean joined) {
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
        // JOINED and DEPLOYING both map to DEPLOY, because a player in either state still has to
        // choose a spawn.
        return switch (player.lifeState()) {
            case JOINED, DEPLOYING -> TdmClientStage.DEPLOY;
            case ALIVE -> TdmClientStage.ALIVE;
            case DEAD -> TdmClientStage.DEAD;
        };
    }

    /**
     * Team rows follow the iteration order of the team map, and each score is read from the mode
     * state. Player rows come only from playerStatsById, so a player without stats is absent. A
     * player whose record is gone appears with an empty team.
     */
    private ScoreboardView scoreboard(MatchState<TdmModeState> state) {
        ArrayList<ScoreboardView.TeamScoreView> teams = new ArrayList<>();
        state.teams().teams().values().forEach(team -> teams.add(new ScoreboardView.TeamScoreView(
                team.teamId(),
                team.displayName(),
                state.mode().score(team.teamId())
        )));
        ArrayList<ScoreboardView.PlayerScoreView> players = new ArrayList<>();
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

    /**
     * A missing or non-ALIVE player always gets the safe status. Otherwise the last argument is
     * true once the remaining grace has dropped below the maximum: with a maximum of 100, a
     * remaining 60 gives true and a remaining 100 gives false.
     */
    private TdmBoundaryStatusView boundaryStatus(MatchState<TdmModeState> state, PlayerState player) {
        int maxGraceTicks = state.mode().actionAreaGraceTicks();
        if (player == null || player.lifeState() != PlayerLifeState.ALIVE) {
            return TdmBoundaryStatusView.safe(maxGraceTicks);
        }
        int remainingGraceTicks = state.mode().actionAreaGraceTicksOrDefault(player.playerId());
        return new TdmBoundaryStatusView(remainingGraceTicks, maxGraceTicks, remainingGraceTicks < maxGraceTicks);
    }

    /**
     * Configured areas come first, filtered by visibleArenaArea, then visible dynamic deploy areas
     * are appended. Each configured area takes its deploy pose and teleport target from runtime
     * state when that area exists there.
     */
    private MatchArenaView arena(MatchViewContext context, MatchState<TdmModeState> state, TeamId viewerTeamId) {
        ArenaConfig config = context.installConfig().arena();
        ArrayList<MatchArenaView.ArenaAreaView> areas = new ArrayList<>();
        for (ArenaAreaConfig area : config.areas()) {
            if (!visibleArenaArea(area.tags(), viewerTeamId)) {
                continue;
            }
            // An area present in config but not in runtime state is still listed, with an empty
            // deploy pose and teleport target.
            ArenaAreaState runtimeArea = state.arena().area(area.areaId()).orElse(null);
            areas.add(new MatchArenaView.ArenaAreaView(
                    area.areaId(),
                    area.tags(),
                    areaView(config.levelId(), area.area()),
                    runtimeArea == null ? Optional.empty() : runtimeArea.deployPose(),
                    runtimeArea == null ? Optional.empty() : runtimeArea.teleportTarget()
            ));
        }
        for (DynamicDeployAreaState dynamicArea : state.mode().dynamicDeployAreas()) {
            // Dynamic areas are listed only if they carry the deploy-area tag and pass the team
            // and fleet checks in visibleDynamicArea.
            if (!dynamicArea.tags().contains(TdmTags.DEPLOY_AREA) || !visibleDynamicArea(state, dynamicArea, viewerTeamId)) {
                continue;
            }
            // The level id comes from the body's dimension rather than the arena config, so the
            // dynamic box's center and bounds are expressed in the level where that body lives.
            String levelId = dynamicArea.bodyId().dimension().location().toString();
            com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry modelBox = dynamicArea.modelBox();
            areas.add(new MatchArenaView.ArenaAreaView(
                    dynamicArea.runtimeAreaId(),
                    dynamicArea.tags(),
                    new MatchArenaView.AreaView("dynamic_box", modelBox.center(levelId), Optional.empty()),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.of(new MatchArenaView.DynamicAreaView(dynamicArea.bodyId().id(), levelId, boxBounds(modelBox)))
            ));
        }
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
     * Areas without the deploy-area tag, including those with null tags, are visible to everyone,
     * spectators included. A deploy area needs the viewer's team tag: with tags DEPLOY_AREA and
     * team(red), a red viewer sees it, while a blue or teamless viewer does not.
     */
    private boolean visibleArenaArea(java.util.Set<ArcadeTag> tags, TeamId viewerTeamId) {
        if (tags == null || !tags.contains(TdmTags.DEPLOY_AREA)) {
            return true;
        }
        return viewerTeamId != null && tags.contains(TdmTags.team(viewerTeamId));
    }

    /**
     * Only box geometry carries bounds; any other geometry is reported as "unknown" with just its
     * center.
     */
    private MatchArenaView.AreaView areaView(String levelId, AreaGeometry geometry) {
        if (geometry instanceof BoxAreaGeometry box) {
            return new MatchArenaView.AreaView("box", box.center(levelId), Optional.of(boxBounds(box)));
        }
        return new MatchArenaView.AreaView("unknown", geometry.center(levelId), Optional.empty());
    }

    private MatchArenaView.BoxBoundsView boxBounds(BoxAreaGeometry box) {
        return new MatchArenaView.BoxBoundsView(
                box.minX(),
                box.minY(),
                box.minZ(),
                box.maxX(),
                box.maxY(),
                box.maxZ()
        );
    }

    private TeamDirectoryView teamDirectory(MatchState<TdmModeState> state) {
        ArrayList<TeamDirectoryView.TeamView> teams = new ArrayList<>();
        state.teams().teams().values().forEach(team -> teams.add(new TeamDirectoryView.TeamView(
                team.teamId(),
                team.displayName(),
                team.tags()
        )));
        return new TeamDirectoryView(teams);
    }

    /**
     * For each team, every player record is scanned, skipping those that LEFT or belong to another
     * team. Connected counts CONNECTED presence, and alive counts ALIVE life state independently.
     * For example, a team with one LEFT member, one CONNECTED and ALIVE member, and one member
     * with another presence who is DEAD yields players 2, connected 1, alive 1.
     */
    private TeamPopulationView teamPopulation(MatchState<TdmModeState> state) {
        ArrayList<TeamPopulationView.TeamPopulation> teams = new ArrayList<>();
        state.teams().teams().values().forEach(team -> {
            int players = 0;
            int connected = 0;
            int alive = 0;
            for (PlayerState player : state.players().players()) {
                if (player.presence() == PlayerPresence.LEFT || player.teamId().filter(team.teamId()::equals).isEmpty()) {
                    continue;
                }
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

    /**
     * Roles keep the order of team.roles(), each paired with its display name and filtered
     * loadout.
     */
    private RoleCatalogView roleCatalog(TeamState team) {
        ArrayList<RoleCatalogView.RoleView> roles = new ArrayList<>();
        team.roles().forEach(roleId -> roles.add(new RoleCatalogView.RoleView(
                roleId,
                team.roleDisplayName(roleId),
                roleLoadout(team.roleLoadout(roleId))
        )));
        return new RoleCatalogView(team.teamId(), roles);
    }

    /**
     * Slots whose item id comes back blank are dropped, and the result is an unmodifiable copy.
     */
    private java.util.List<RoleCatalogView.LoadoutItemView> roleLoadout(java.util.List<LoadoutSlotConfig> loadout) {
        ArrayList<RoleCatalogView.LoadoutItemView> items = new ArrayList<>();
        for (LoadoutSlotConfig slot : loadout) {
            String itemId = itemId(slot);
            if (!itemId.isBlank()) {
                items.add(new RoleCatalogView.LoadoutItemView(slot.slot(), itemId));
            }
        }
        return java.util.List.copyOf(items);
    }

    private String itemId(LoadoutSlotConfig slot) {
        var itemStack = slot.itemStack();
        // The item stack is read as a JSON object; a missing id or a JSON null id gives an empty
        // string, which roleLoadout then drops.
        return itemStack.has("id") && !itemStack.get("id").isJsonNull() ? itemStack.get("id").getAsString() : "";
    }

    /**
     * Uses the first install team binding whose id matches; with no matching binding the view
     * still names the team but lists no blueprints.
     */
    private BlueprintCatalogView blueprintCatalog(MatchViewContext context, TeamId teamId) {
        ArrayList<BlueprintCatalogView.BlueprintOptionView> blueprints = new ArrayList<>();
        context.installConfig().teams().stream()
                .filter(binding -> binding.teamId().equals(teamId))
                .findFirst()
                .ifPresent(binding -> {
                    for (var blueprint : binding.teamConfig().blueprints()) {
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

    /**
     * The map is keyed by area id in insertion order: configured areas first, then dynamic ones. A
     * visible deploy area whose tags allow no blueprint still appears, mapped to an empty list.
     */
    private DeployAreaBlueprintOptionsView deploymentOptions(MatchViewContext context, MatchState<TdmModeState> state, TeamId teamId) {
        java.util.List<BlueprintConfig> blueprints = teamBlueprints(context, teamId);
        LinkedHashMap<ArenaAreaId, java.util.List<BlueprintEntryId>> blueprintsByArea = new LinkedHashMap<>();
        ArenaConfig arena = context.installConfig().arena();
        for (ArenaAreaConfig area : arena.areas()) {
            // The explicit deploy-area check is needed because visibleArenaArea on its own accepts
            // every area without that tag.
            if (!area.tags().contains(TdmTags.DEPLOY_AREA) || !visibleArenaArea(area.tags(), teamId)) {
                continue;
            }
            blueprintsByArea.put(area.areaId(), allowedBlueprints(area.tags(), blueprints));
        }
        for (DynamicDeployAreaState dynamicArea : state.mode().dynamicDeployAreas()) {
            if (!dynamicArea.tags().contains(TdmTags.DEPLOY_AREA) || !visibleDynamicArea(state, dynamicArea, teamId)) {
                continue;
            }
            blueprintsByArea.put(dynamicArea.runtimeAreaId(), allowedBlueprints(dynamicArea.tags(), blueprints));
        }
        return new DeployAreaBlueprintOptionsView(blueprintsByArea);
    }

    /**
     * Uses the same first-match lookup as blueprintCatalog, returning an empty list when the team
     * has no binding so that every area maps to no blueprints.
     */
    private java.util.List<BlueprintConfig> teamBlueprints(MatchViewContext context, TeamId teamId) {
        return context.installConfig().teams().stream()
                .filter(binding -> binding.teamId().equals(teamId))
                .findFirst()
                .map(binding -> binding.teamConfig().blueprints())
                .orElse(java.util.List.of());
    }

    /**
     * Keeps the team's blueprint order, and decides each entry solely from the area tags and
     * blueprint tags through DeployCompatibilityRules.
     */
    private static java.util.List<BlueprintEntryId> allowedBlueprints(
            java.util.Set<ArcadeTag> areaTags,
            java.util.List<BlueprintConfig> blueprints
    ) {
        ArrayList<BlueprintEntryId> allowed = new ArrayList<>();
        for (BlueprintConfig blueprint : blueprints) {
            if (DeployCompatibilityRules.allows(areaTags, blueprint.tags())) {
                allowed.add(blueprint.blueprintEntryId());
            }
        }
        return java.util.List.copyOf(allowed);
    }

    /**
     * Called only after the joined check, so player is non-null; each mount reference the
     * occupancy state holds for this player becomes one view entry.
     */
    private LocalMountView localMount(MatchState<TdmModeState> state, PlayerState player) {
        ArrayList<LocalMountView.MountView> mounts = new ArrayList<>();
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

    /**
     * Deleted actors and actors hidden from the viewer's team are skipped. Each remaining body is
     * copied with its lifecycle, last known pose and mount slots, including who occupies each
     * slot.
     */
    private ActorDirectoryView actorDirectory(MatchState<TdmModeState> state, TeamId viewerTeamId) {
        ArrayList<ActorDirectoryView.ActorView> actors = new ArrayList<>();
        for (ActorState actor : state.actors().actors()) {
            if (!visibleActor(state, actor, viewerTeamId)) {
                continue;
            }
            ArrayList<ActorDirectoryView.BodyView> bodies = new ArrayList<>();
            for (BodyState body : actor.bodies()) {
                ArrayList<ActorDirectoryView.MountSlotView> mounts = new ArrayList<>();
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

    /**
     * A team is required, and access rules come before fleet and occupancy checks. In fleet mode,
     * an ACTIVE objective owned by another team hides the actor. Finally, an unoccupied actor is
     * visible, while an occupied one needs a player of the viewer's team aboard: mounted by red
     * and blue it shows to both, mounted only by blue it is hidden from red.
     */
    private boolean visibleActor(MatchState<TdmModeState> state, ActorState actor, TeamId viewerTeamId) {
        if (viewerTeamId == null || actor.isDeleted()) {
            return false;
        }
        if (!ActorTeamAccessRules.allows(state.mode(), actor, viewerTeamId, state.teams().teams().keySet())) {
            return false;
        }
        if (state.mode() instanceof FleetModeState fleet) {
            FleetObjectiveState objective = fleet.objectives().objective(actor.actorId()).orElse(null);
            if (objective != null
                    && objective.status() == FleetObjectiveStatus.ACTIVE
                    && !objective.ownerTeamId().equals(viewerTeamId)) {
                return false;
            }
        }
        java.util.Set<TeamId> mountedTeams = state.actorOccupancy().mountedTeams(actor.actorId());
        return mountedTeams.isEmpty() || mountedTeams.contains(viewerTeamId);
    }

    private boolean visibleDynamicArea(MatchState<TdmModeState> state, DynamicDeployAreaState dynamicArea, TeamId viewerTeamId) {
        if (viewerTeamId == null) {
            return false; // 必须属于小队才能看见，旁观者不能看见
        }
        if (!DynamicDeployAreaTeamAccess.allows(state, dynamicArea, viewerTeamId)) {
            return false;
        }
        // In fleet mode the dynamic area's body is mapped to its actor and then to that actor's
        // objective. With no actor or no objective the area stays visible; an ACTIVE objective
        // owned by another team hides it.
        if (state.mode() instanceof FleetModeState fleet) {
            return state.actors().actorIdByBodyId(dynamicArea.bodyId().id())
                    .flatMap(fleet.objectives()::objective)
                    .map(objective -> objective.status() != FleetObjectiveStatus.ACTIVE || objective.ownerTeamId().equals(viewerTeamId))
                    .orElse(true);
        }
        return true;
    }
}
