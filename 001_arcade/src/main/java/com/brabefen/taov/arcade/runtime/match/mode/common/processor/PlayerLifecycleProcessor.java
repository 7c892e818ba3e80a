/*
 * Runs the player lifecycle of a shared battle mode inside a match: join and leave, connection
 * changes, respawn, team and role choice, and redeploy. Every public method works on the
 * MatchTransaction it is given and hands roster changes to the roster ability and kills to the
 * combat ability. It moves players through the spawn-point and teleport ports. Per-player
 * deploy-room and pending-deploy-mount records live in transaction.mode(), where these methods
 * read and update them. Team balance is refreshed before each respawn decision, may redirect a
 * dead player to another team, and is also checked on manual team choices.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.command.ChooseRoleCommand;
import com.brabefen.taov.arcade.runtime.command.ChooseTeamCommand;
import com.brabefen.taov.arcade.runtime.command.RedeployCommand;
import com.brabefen.taov.arcade.runtime.fact.PlayerConnectionState;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.CombatAbility;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillResult;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerRosterAbility;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.TeamAutoBalanceNotice;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmTags;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmUiEvents;
import com.brabefen.taov.arcade.runtime.match.port.KillPlayerRequest;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPrivilegeLookup;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.port.SpawnPointRequest;
import com.brabefen.taov.arcade.runtime.match.port.SpawnPointSetter;
import com.brabefen.taov.arcade.runtime.match.port.TeleportRequest;
import com.brabefen.taov.arcade.runtime.match.port.Teleporter;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventDomainEvent;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Keeps no match data in its own fields beyond the injected ports and its TeamBalanceProcessor;
 * all match state comes from the transaction passed into each call.
 */
public final class PlayerLifecycleProcessor<M extends SharedBattleModeState> {

    private final PlayerRosterAbility<M> roster;
    private final CombatAbility<M> combat;
    private final Teleporter teleporter;
    private final SpawnPointSetter spawnPointSetter;
    private final PlayerPoseLookup playerPoses;
    private final PlayerPrivilegeLookup playerPrivileges;
    /**
     * Created here rather than injected, so each lifecycle processor has its own balancer; it is
     * refreshed before respawn decisions and again after an auto-balance transfer.
     */
    private final TeamBalanceProcessor<M> teamBalance = new TeamBalanceProcessor<>();

    public PlayerLifecycleProcessor(
            PlayerRosterAbility<M> roster,
            CombatAbility<M> combat,
            Teleporter teleporter,
            SpawnPointSetter spawnPointSetter,
            PlayerPoseLookup playerPoses
    ) {
        // Uses PlayerPrivilegeLookup.NONE, so operator checks in chooseTeam get whatever that
        // default reports.
        this(roster, combat, teleporter, spawnPointSetter, playerPoses, PlayerPrivilegeLookup.NONE);
    }

    public PlayerLifecycleProcessor(
            PlayerRosterAbility<M> roster,
            CombatAbility<M> combat,
            Teleporter teleporter,
            SpawnPointSetter spawnPointSetter,
            PlayerPoseLookup playerPoses,
            PlayerPrivilegeLookup playerPrivileges
    ) {
        // Each dependency is mandatory; a null argument throws NullPointerException carrying the
        // parameter name.
        this.roster = Objects.requireNonNull(roster, "roster");
        this.combat = Objects.requireNonNull(combat, "combat");
        this.teleporter = Objects.requireNonNull(teleporter, "teleporter");
        this.spawnPointSetter = Objects.requireNonNull(spawnPointSetter, "spawnPointSetter");
        this.playerPoses = Objects.requireNonNull(playerPoses, "playerPoses");
        this.playerPrivileges = Objects.requireNonNull(playerPrivileges, "playerPrivileges");
    }

    /**
     * The roster registers the player first, then the mode makes sure it has a per-player entry;
     * the report is applied whatever roster.join returned.
     */
    public ActionReport join(MatchTransaction<M> transaction, UUID playerId) {
        roster.join(transaction, playerId);
        transaction.mode().ensurePlayer(playerId);
        return ActionReport.applied();
    }

    public ActionReport leave(MatchTransaction<M> transaction, UUID playerId) {
        // The pending deploy mount is dropped before the roster handles the leave, so the record
        // goes away even if the roster rejects the leave.
        transaction.mode().removePendingDeployMount(playerId);
        return roster.leave(transaction, playerId);
    }

    public ActionReport handlePlayerConnection(
            MatchTransaction<M> transaction,
            UUID playerId,
            PlayerConnectionState state
    ) {
        // The switch covers both connection states, so every change is routed to the matching
        // roster handler.
        return switch (state) {
            case CONNECTED -> roster.handlePlayerConnected(transaction, playerId);
            case DISCONNECTED -> roster.handlePlayerDisconnected(transaction, playerId);
        };
    }

    /**
     * A quit is handled like a disconnect, except that any pending deploy mount is also discarded
     * first.
     */
    public ActionReport handlePlayerQuit(MatchTransaction<M> transaction, UUID playerId) {
        transaction.mode().removePendingDeployMount(playerId);
        return roster.handlePlayerDisconnected(transaction, playerId);
    }

    public ActionReport handlePlayerRespawn(MatchTransaction<M> transaction, UUID playerId) {
        // Outside the RUNNING phase a respawn is ignored rather than rejected, so callers can tell
        // "not now" apart from bad input.
        if (transaction.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match is not running");
        }

        PlayerState player = transaction.players().player(playerId).orElse(null);
        if (player == null) {
            return ActionReport.rejected("unknown player " + playerId);
        }
        if (player.lifeState() != PlayerLifeState.DEAD) {
            return ActionReport.ignored("player is not dead");
        }

        // The balancer is refreshed before it is asked for a transfer target, so the transfer
        // decision reflects the roster as it is at this respawn.
        teamBalance.refresh(transaction);
        Optional<TeamId> transferTarget = teamBalance.respawnTransferTarget(transaction, player);
        if (transferTarget.isPresent()) {
            return autoBalanceRespawn(transaction, player, transferTarget.get());
        }

        // Uses the stored deploy room, or falls back to the team's room and caches it (see
        // currentDeployRoom).
        ArenaAreaState deployRoom = currentDeployRoom(transaction, player).orElse(null);
        if (deployRoom == null) {
            return ActionReport.rejected("player has no deploy room");
        }

        // The player is moved before the roster marks them respawned; if the spawn or teleport
        // fails, the roster is never told and the player stays DEAD.
        ActionReport placed = placeAtDeployRoom(playerId, deployRoom);
        if (!placed.isApplied()) {
            return placed;
        }

        return roster.handlePlayerRespawn(transaction, playerId);
    }

    /**
     * Applies a manual team choice, then kills the player if they were alive so they redeploy with
     * the new team.
     */
    public ActionReport chooseTeam(MatchTransaction<M> transaction, ChooseTeamCommand command) {
        PlayerState player = transaction.players().player(command.playerId()).orElse(null);
        if (player == null) {
            return ActionReport.rejected("unknown player " + command.playerId());
        }
        // A pending deploy mount locks the player's team until the mount is resolved or removed.
        if (transaction.mode().pendingDeployMount(command.playerId()).isPresent()) {
            return ActionReport.rejected("player has pending deploy mount");
        }
        if (transaction.teams().team(command.teamId()).isEmpty()) {
            return ActionReport.rejected("unknown team " + command.teamId().value());
        }
        // The operator flag from the privilege lookup goes to the balancer together with the
        // requested team; any non-applied verdict is returned unchanged.
        ActionReport balancedChoice = teamBalance.validateManualChoice(
                transaction,
                command.playerId(),
                command.teamId(),
                playerPrivileges.isOperator(command.playerId())
        );
        if (!balancedChoice.isApplied()) {
            return balancedChoice;
        }

        // Life state and team are read from the snapshot taken before any mutation, because the
        // kill step below depends on the pre-change state.
        boolean wasAlive = player.lifeState() == PlayerLifeState.ALIVE;
        Optional<TeamId> currentTeam = player.teamId();
        if (wasAlive && currentTeam.isEmpty()) {
            return ActionReport.rejected("alive player has no team");
        }
        // An alive player on team A choosing A is ignored, but a dead player on A choosing A goes
        // through and gets teleported and their deploy room re-recorded.
        if (wasAlive && currentTeam.filter(command.teamId()::equals).isPresent()) {
            return ActionReport.ignored("player is already on team");
        }

        ArenaAreaState deployRoom = deployRoomForTeam(transaction, command.teamId()).orElse(null);
        if (deployRoom == null) {
            return ActionReport.rejected("no deploy room for team " + command.teamId().value());
        }

        // Teleporting happens before the roster change, so a rejected roster.chooseTeam still
        // leaves the player moved to the new team's room.
        ActionReport placed = placeAtDeployRoom(command.playerId(), deployRoom);
        if (!placed.isApplied()) {
            return placed;
        }

        // Only when the roster accepts the team are the mode's team entry and the player's
        // deploy-room record updated.
        ActionReport result = roster.chooseTeam(transaction, command.playerId(), command.teamId());
        if (result.isApplied()) {
            transaction.mode().ensureTeam(command.teamId());
            transaction.mode().deployRoom(command.playerId(), deployRoom.areaId());
        }
        if (!result.isApplied()) {
            return result;
        }
        // An alive player who switched is killed with no killer, and the kill report replaces the
        // team-choice report as the result.
        if (wasAlive) {
            PlayerKillResult kill = combat.killPlayer(
                    transaction,
                    new KillPlayerRequest(command.playerId(), Optional.empty())
            );
            return kill.result();
        }
        return result;
    }

    /**
     * Lets callers trigger a balance recalculation outside respawns.
     */
    public ActionReport refreshTeamBalance(MatchTransaction<M> transaction) {
        return teamBalance.refresh(transaction);
    }

    public ActionReport chooseRole(MatchTransaction<M> transaction, ChooseRoleCommand command) {
        // Roles may only change while the player is not alive and has no pending deploy mount.
        ActionReport setup = requireNotAlive(transaction, command.playerId());
        if (!setup.isApplied()) {
            return setup;
        }
        return roster.chooseRole(transaction, command.playerId(), command.roleId());
    }

    /**
     * Returns a penalty request alongside the report, so the caller decides how to apply the
     * redeploy penalty.
     */
    public RedeployProcessResult redeploy(MatchTransaction<M> transaction, RedeployCommand command) {
        if (transaction.state().core().phase() != MatchPhase.RUNNING) {
            return RedeployProcessResult.noPenalty(ActionReport.rejected("match is not running"));
        }
        PlayerState player = transaction.players().player(command.playerId()).orElse(null);
        if (player == null) {
            return RedeployProcessResult.noPenalty(ActionReport.rejected("unknown player " + command.playerId()));
        }
        if (player.lifeState() != PlayerLifeState.ALIVE) {
            return RedeployProcessResult.noPenalty(ActionReport.rejected("player is not alive"));
        }
        // Any pending deploy mount is cleared before either branch, even if the kill below ends up
        // failing.
        transaction.mode().removePendingDeployMount(command.playerId());

        // A player already standing in their own team's deploy area is just marked deploying: no
        // kill and no penalty.
        if (isInTeamDeployArea(transaction, player)) {
            return RedeployProcessResult.noPenalty(roster.markDeploying(transaction, command.playerId()));
        }

        PlayerKillResult kill = combat.killPlayer(
                transaction,
                new KillPlayerRequest(command.playerId(), Optional.empty())
        );
        // A penalty is requested only when the kill applied and the pre-kill snapshot had a team;
        // a teamless player killed here gets no penalty.
        if (kill.result().isApplied() && !player.teamId().isEmpty()) {
            return RedeployProcessResult.withPenalty(
                    kill.result(),
                    new RedeployPenaltyRequest(command.playerId(), player.teamId().orElseThrow())
            );
        }
        return RedeployProcessResult.noPenalty(kill.result());
    }

    /**
     * Returns the first DEPLOY_ROOM area that also carries the team's tag, so the result depends
     * on the order of areasWithTag when several match.
     */
    public Optional<ArenaAreaState> deployRoomForTeam(MatchTransaction<M> transaction, TeamId teamId) {
        return transaction.arena().areasWithTag(TdmTags.DEPLOY_ROOM)
                .stream()
                .filter(area -> area.hasTag(TdmTags.team(teamId)))
                .findFirst();
    }

    public ActionReport placeAtDeployRoom(UUID playerId, ArenaAreaState deployRoom) {
        // The explicit teleport target wins over the deploy pose; a room with neither is rejected
        // before any port is called.
        WorldPose target = deployRoom.teleportTarget()
                .or(() -> deployRoom.deployPose())
                .orElse(null);
        if (target == null) {
            return ActionReport.rejected("deploy room has no spawn target");
        }

        // The spawn point is set before teleporting; if the teleport then fails, the new spawn
        // point stays set.
        PortResult spawnResult = spawnPointSetter.setSpawn(new SpawnPointRequest(playerId, target));
        if (!spawnResult.successful()) {
            return ActionReport.failed(portFailure("set spawn", spawnResult));
        }

        PortResult teleportResult = teleporter.teleport(new TeleportRequest(playerId, target));
        if (!teleportResult.successful()) {
            return ActionReport.failed(portFailure("teleport", teleportResult));
        }
        return ActionReport.applied();
    }

    /**
     * Stored mapping first; an area id that no longer resolves in the arena falls through to the
     * team lookup.
     */
    private Optional<ArenaAreaState> currentDeployRoom(MatchTransaction<M> transaction, PlayerState player) {
        Optional<ArenaAreaState> stored = transaction.mode().deployRoom(player.playerId())
                .flatMap(areaId -> transaction.arena().area(areaId));
        if (stored.isPresent()) {
            return stored;
        }

        Optional<ArenaAreaState> resolved = player.teamId()
                .flatMap(teamId -> deployRoomForTeam(transaction, teamId));
        // The resolved room is cached, so later respawns reuse it even if the team's tags change.
        resolved.ifPresent(area -> transaction.mode().deployRoom(player.playerId(), area.areaId()));
        return resolved;
    }

    /**
     * Moves a dead player to the target team on respawn, tries to keep their role, respawns them
     * and notifies their client; failures before the roster switch are logged with both team ids.
     */
    private ActionReport autoBalanceRespawn(
            MatchTransaction<M> transaction,
            PlayerState player,
            TeamId targetTeamId
    ) {
        TeamId previousTeamId = player.teamId().orElse(null);
        if (previousTeamId == null) {
            return ActionReport.rejected("player has no team");
        }

        ArenaAreaState deployRoom = deployRoomForTeam(transaction, targetTeamId).orElse(null);
        if (deployRoom == null) {
            TaovArcade.LOGGER.error(
                    "Failed to auto-balance player {} from {} to {}: target team has no deploy room",
                    player.playerId(),
                    previousTeamId.value(),
                    targetTeamId.value()
            );
            return ActionReport.failed("auto-balance target team has no deploy room");
        }

        ActionReport placed = placeAtDeployRoom(player.playerId(), deployRoom);
        if (!placed.isApplied()) {
            TaovArcade.LOGGER.error(
                    "Failed to auto-balance player {} from {} to {}: {}",
                    player.playerId(),
                    previousTeamId.value(),
                    targetTeamId.value(),
                    placed.message()
            );
            return placed;
        }

        // The role is captured before the team switch so it can be reapplied on the new team.
        Optional<RoleId> previousRole = player.roleId();
        ActionReport switched = roster.chooseTeam(transaction, player.playerId(), targetTeamId);
        if (!switched.isApplied()) {
            TaovArcade.LOGGER.error(
                    "Failed to mutate auto-balanced player {} from {} to {} after placement: {}",
                    player.playerId(),
                    previousTeamId.value(),
                    targetTeamId.value(),
                    switched.message()
            );
            return switched;
        }
        transaction.mode().ensureTeam(targetTeamId);
        transaction.mode().deployRoom(player.playerId(), deployRoom.areaId());
        // After the switch, the new team and deploy room are recorded and any pending mount for
        // the old team is discarded.
        transaction.mode().removePendingDeployMount(player.playerId());

        // True only if the player had a role, the target team offers that role, and
        // roster.chooseRole applied it; a player with role R moving to a team without R yields
        // false.
        boolean rolePreserved = previousRole
                .filter(roleId -> transaction.teams().team(targetTeamId)
                        .filter(team -> team.hasRole(roleId))
                        .isPresent())
                .map(roleId -> roster.chooseRole(transaction, player.playerId(), roleId).isApplied())
                .orElse(false);

        // Respawn comes after the role restore, so the player respawns with the restored role when
        // it was kept.
        ActionReport respawned = roster.handlePlayerRespawn(transaction, player.playerId());
        if (!respawned.isApplied()) {
            return respawned;
        }

        // The notice is emitted only after a successful respawn, stamped with the current game
        // tick and carrying both team ids and whether the role survived.
        transaction.emit(new ClientUiEventDomainEvent(
                player.playerId(),
                TdmUiEvents.TEAM_AUTO_BALANCED.envelope(
                        transaction.context().gameTick(),
                        new TeamAutoBalanceNotice(previousTeamId, targetTeamId, rolePreserved)
                )
        ));
        // Refreshing again lets the next respawn decision see this transfer.
        teamBalance.refresh(transaction);
        return ActionReport.applied("player auto-balanced to team " + targetTeamId.value());
    }

    /**
     * True only when the player has a team, a known pose in the match's level, and that pose lies
     * inside a DEPLOY_AREA tagged for their team.
     */
    private boolean isInTeamDeployArea(MatchTransaction<M> transaction, PlayerState player) {
        Optional<TeamId> teamId = player.teamId();
        if (teamId.isEmpty()) {
            return false;
        }
        Optional<WorldPose> pose = playerPoses.pose(player.playerId());
        if (pose.isEmpty() || !transaction.core().levelId().equals(pose.get().levelId())) {
            return false;
        }
        return transaction.arena().areasWithTag(TdmTags.DEPLOY_AREA)
                .stream()
                .filter(area -> area.hasTag(TdmTags.team(teamId.get())))
                .anyMatch(area -> area.contains(pose.get()));
    }

    /**
     * Precondition for setup commands: known player, not ALIVE, and no pending deploy mount;
     * returns applied when all three hold.
     */
    private ActionReport requireNotAlive(MatchTransaction<M> transaction, UUID playerId) {
        Optional<PlayerState> player = transaction.players().player(playerId);
        if (player.isEmpty()) {
            return ActionReport.rejected("unknown player " + playerId);
        }
        if (player.get().lifeState() == PlayerLifeState.ALIVE) {
            return ActionReport.rejected("player is already alive");
        }
        if (transaction.mode().pendingDeployMount(playerId).isPresent()) {
            return ActionReport.rejected("player has pending deploy mount");
        }
        return ActionReport.applied();
    }

    /**
     * Prefers the port's own message; a blank one becomes a generic text such as "failed to
     * teleport".
     */
    private String portFailure(String action, PortResult result) {
        if (result.message().isBlank()) {
            return "failed to " + action;
        }
        return result.message();
    }

    /**
     * Asks the caller to apply the redeploy penalty to this player on the team they held when
     * killed; both fields are required.
     */
    public record RedeployPenaltyRequest(UUID playerId, TeamId teamId) {
        public RedeployPenaltyRequest {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(teamId, "teamId");
        }
    }

    /**
     * Pairs the redeploy report with an optional penalty; a null penaltyRequest is normalized to
     * empty, while a null report throws.
     */
    public record RedeployProcessResult(
            ActionReport report,
            Optional<RedeployPenaltyRequest> penaltyRequest
    ) {
        public RedeployProcessResult {
            Objects.requireNonNull(report, "report");
            penaltyRequest = penaltyRequest == null ? Optional.empty() : penaltyRequest;
        }

        public static RedeployProcessResult noPenalty(ActionReport report) {
            return new RedeployProcessResult(report, Optional.empty());
        }

        public static RedeployProcessResult withPenalty(
                ActionReport report,
                RedeployPenaltyRequest request
        ) {
            // The request must be non-null here, so withPenalty always carries a present penalty.
            return new RedeployProcessResult(report, Optional.of(Objects.requireNonNull(request, "request")));
        }
    }
}
