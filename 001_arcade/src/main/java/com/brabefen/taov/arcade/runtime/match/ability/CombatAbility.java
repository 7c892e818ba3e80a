/*
 * Turns kill requests, kill observations and body-hit observations into result records that pair
 * an ActionReport with the victim and killer ids and their teams, looked up in the transaction's
 * player table. killPlayer only forwards the request to the KillPlayerPort and wraps the outcome.
 * handlePlayerKilled is the only path here that changes match state: it checks the victim and then
 * calls PlayerRosterAbility.markDead. handleBodyHit resolves the hit body to an actor and changes
 * nothing. Team lookups go through two private helpers that return empty when a player is missing
 * or has no team.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.port.KillPlayerPort;
import com.brabefen.taov.arcade.runtime.match.port.KillPlayerRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class CombatAbility<M extends MatchModeState> {

    private final PlayerRosterAbility<M> roster;
    private final KillPlayerPort killPlayer;

    public CombatAbility(
            PlayerRosterAbility<M> roster,
            KillPlayerPort killPlayer
    ) {
        this.roster = Objects.requireNonNull(roster, "roster");
        this.killPlayer = Objects.requireNonNull(killPlayer, "killPlayer");
    }

    /**
     * Both branches build the same record and differ only in the report kind: failed when the port
     * fails, applied when it succeeds, each carrying the port's message. The roster is not called
     * here, and teams are read from the transaction after the port call.
     */
    public PlayerKillResult killPlayer(
            MatchTransaction<M> transaction,
            KillPlayerRequest request
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(request, "request");

        PortResult result = killPlayer.kill(request);
        if (!result.successful()) {
            // A port failure is reported as failed rather than rejected, and the team fields are
            // still filled, so callers can see who was involved.
            return new PlayerKillResult(
                    ActionReport.failed(result.message()),
                    request.victimPlayerId(),
                    request.killerPlayerId(),
                    victimTeam(transaction, request.victimPlayerId()),
                    killerTeam(transaction, request.killerPlayerId())
            );
        }

        return new PlayerKillResult(
                ActionReport.applied(result.message()),
                request.victimPlayerId(),
                request.killerPlayerId(),
                victimTeam(transaction, request.victimPlayerId()),
                killerTeam(transaction, request.killerPlayerId())
        );
    }

    /**
     * Only a known victim whose life state is ALIVE reaches markDead. A second observation of the
     * same death finds the victim not ALIVE if markDead has changed that state, and is reported as
     * ignored.
     */
    public PlayerKillResult handlePlayerKilled(
            MatchTransaction<M> transaction,
            PlayerKillObservation observation
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(observation, "observation");

        PlayerState victim = transaction.players().player(observation.victimPlayerId()).orElse(null);
        if (victim == null) {
            // There is no player state to read, so the victim team is empty, while the killer team
            // is still resolved.
            return new PlayerKillResult(
                    ActionReport.rejected("unknown player " + observation.victimPlayerId()),
                    observation.victimPlayerId(),
                    observation.killerPlayerId(),
                    Optional.empty(),
                    killerTeam(transaction, observation.killerPlayerId())
            );
        }

        if (victim.lifeState() != PlayerLifeState.ALIVE) {
            return new PlayerKillResult(
                    ActionReport.ignored("player is not alive"),
                    observation.victimPlayerId(),
                    observation.killerPlayerId(),
                    victim.teamId(),
                    killerTeam(transaction, observation.killerPlayerId())
            );
        }

        // markDead's report is passed through unchanged, whatever its kind. The victim team is
        // read again after markDead instead of being taken from the victim captured above.
        ActionReport result = roster.markDead(transaction, observation.victimPlayerId());
        return new PlayerKillResult(
                result,
                observation.victimPlayerId(),
                observation.killerPlayerId(),
                victimTeam(transaction, observation.victimPlayerId()),
                killerTeam(transaction, observation.killerPlayerId())
        );
    }

    /**
     * An unknown body is ignored rather than rejected, and the result is built either way. The
     * attacker id and damage pass through untouched, and the attacker's team comes from the
     * killerTeam helper.
     */
    public BodyHitResult handleBodyHit(
            MatchTransaction<M> transaction,
            BodyHitObservation observation
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(observation, "observation");

        Optional<ActorId> actorId = transaction.actors().actorIdByBodyId(observation.bodyId());
        ActionReport result = actorId.isPresent()
                ? ActionReport.applied()
                : ActionReport.ignored("unknown body " + observation.bodyId());

        return new BodyHitResult(
                result,
                observation.bodyId(),
                actorId,
                observation.attackerPlayerId(),
                killerTeam(transaction, observation.attackerPlayerId()),
                observation.damage()
        );
    }

    /**
     * Empty when the player is not in the transaction or has no team.
     */
    private Optional<TeamId> victimTeam(MatchTransaction<M> transaction, UUID victimPlayerId) {
        return transaction.players()
                .player(victimPlayerId)
                .flatMap(PlayerState::teamId);
    }

    /**
     * Empty when the killer id is absent, unknown to the transaction, or belongs to a player with
     * no team.
     */
    private Optional<TeamId> killerTeam(MatchTransaction<M> transaction, Optional<UUID> killerPlayerId) {
        return killerPlayerId
                .flatMap(playerId -> transaction.players().player(playerId))
                .flatMap(PlayerState::teamId);
    }
}
