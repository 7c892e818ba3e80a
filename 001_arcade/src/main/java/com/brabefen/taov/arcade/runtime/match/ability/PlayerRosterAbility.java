/*
 * Applies roster changes to players inside a MatchTransaction: joining, leaving, connection
 * changes, team and role choice, and life-state changes. Each operation except join looks the
 * player up in the transaction's player registry and returns a rejected ActionReport for an
 * unknown id. Otherwise it mutates the PlayerState, stamping every change with the context's
 * current game tick, and reports the outcome. The class has no fields, so its behaviour depends
 * only on the transaction passed in.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class PlayerRosterAbility<M extends MatchModeState> {

    /**
     * Unlike the other operations this returns the registry's PlayerState rather than an
     * ActionReport and does no lookup of its own; playerId is handed straight to players().join.
     */
    public PlayerState join(MatchTransaction<M> transaction, UUID playerId) {
        Objects.requireNonNull(transaction, "transaction");
        return transaction.players().join(playerId, transaction.context().gameTick());
    }

    /**
     * Sets presence to LEFT, clears team and role, and resets the life state to JOINED, all at one
     * tick. Afterwards handlePlayerConnected ignores the player and handlePlayerDisconnected keeps
     * LEFT, so within this class leaving cannot be undone by connection events.
     */
    public ActionReport leave(MatchTransaction<M> transaction, UUID playerId) {
        return updateKnownPlayer(transaction, playerId, player -> {
            final long tick = transaction.context().gameTick();
            player.presence(PlayerPresence.LEFT, tick);
            player.teamId(null, tick);
            player.roleId(null, tick);
            player.lifeState(PlayerLifeState.JOINED, tick);
        });
    }

    /**
     * A quit is handled exactly like a disconnect: presence becomes DISCONNECTED, not LEFT, and
     * team and role are kept.
     */
    public ActionReport handlePlayerQuit(MatchTransaction<M> transaction, UUID playerId) {
        return handlePlayerDisconnected(transaction, playerId);
    }

    public ActionReport handlePlayerConnected(MatchTransaction<M> transaction, UUID playerId) {
        Objects.requireNonNull(transaction, "transaction");
        final Optional<PlayerState> player = player(transaction, playerId);
        if (player.isEmpty()) {
            return ActionReport.rejected("unknown player " + playerId);
        }
        // Reconnecting a player who left returns ignored rather than rejected, and presence stays
        // LEFT.
        if (player.get().presence() == PlayerPresence.LEFT) {
            return ActionReport.ignored("player left match");
        }
        player.get().presence(PlayerPresence.CONNECTED, transaction.context().gameTick());
        return ActionReport.applied();
    }

    public ActionReport handlePlayerDisconnected(MatchTransaction<M> transaction, UUID playerId) {
        return updateKnownPlayer(transaction, playerId, player -> {
            final long tick = transaction.context().gameTick();
            // This guard stops a departed player from being turned back into DISCONNECTED. The
            // report is still applied even when nothing changed.
            if (player.presence() != PlayerPresence.LEFT) {
                player.presence(PlayerPresence.DISCONNECTED, tick);
            }
        });
    }

    public ActionReport chooseTeam(MatchTransaction<M> transaction, UUID playerId, TeamId teamId) {
        // The team is checked before the player lookup, so when both the team and the player are
        // unknown the message names the team.
        Objects.requireNonNull(teamId, "teamId");
        if (transaction.teams().team(teamId).isEmpty()) {
            return ActionReport.rejected("unknown team " + teamId.value());
        }
        return updateKnownPlayer(transaction, playerId, player -> {
            final long tick = transaction.context().gameTick();
            player.teamId(teamId, tick);
            // The role is cleared on every team choice, even when the team is the same, because
            // chooseRole only accepts roles the current team offers.
            player.roleId(null, tick);
        });
    }

    /**
     * Checks run in a fixed order: unknown player, then no team, then role unavailable. The first
     * failure decides the rejection message.
     */
    public ActionReport chooseRole(MatchTransaction<M> transaction, UUID playerId, RoleId roleId) {
        Objects.requireNonNull(roleId, "roleId");
        final Optional<PlayerState> player = player(transaction, playerId);
        if (player.isEmpty()) {
            return ActionReport.rejected("unknown player " + playerId);
        }
        final Optional<TeamId> teamId = player.get().teamId();
        if (teamId.isEmpty()) {
            return ActionReport.rejected("player has no team");
        }
        // A team id missing from the transaction's teams also lands here and produces the same
        // role message.
        if (transaction.teams().team(teamId.get()).filter(team -> team.hasRole(roleId)).isEmpty()) {
            return ActionReport.rejected("role " + roleId.value() + " is not available for team " + teamId.get().value());
        }
        player.get().roleId(roleId, transaction.context().gameTick());
        return ActionReport.applied();
    }

    public ActionReport markDeploying(MatchTransaction<M> transaction, UUID playerId) {
        return setLifeState(transaction, playerId, PlayerLifeState.DEPLOYING);
    }

    public ActionReport markAlive(MatchTransaction<M> transaction, UUID playerId) {
        return setLifeState(transaction, playerId, PlayerLifeState.ALIVE);
    }

    public ActionReport markDead(MatchTransaction<M> transaction, UUID playerId) {
        return setLifeState(transaction, playerId, PlayerLifeState.DEAD);
    }

    /**
     * A respawn sets DEPLOYING, the same state as markDeploying, not ALIVE.
     */
    public ActionReport handlePlayerRespawn(MatchTransaction<M> transaction, UUID playerId) {
        return setLifeState(transaction, playerId, PlayerLifeState.DEPLOYING);
    }

    /**
     * No presence or current-state check is made, so any known player can move to any life state,
     * including from DEAD back to ALIVE.
     */
    private ActionReport setLifeState(MatchTransaction<M> transaction, UUID playerId, PlayerLifeState lifeState) {
        return updateKnownPlayer(transaction, playerId, player -> {
            final long tick = transaction.context().gameTick();
            player.lifeState(lifeState, tick);
        });
    }

    /**
     * Shared lookup, reject, mutate, report path. The mutation cannot change the outcome, so every
     * known player yields applied.
     */
    private ActionReport updateKnownPlayer(
        MatchTransaction<M> transaction,
        UUID playerId,
        PlayerMutation mutation
    ) {
        Objects.requireNonNull(transaction, "transaction");
        final Optional<PlayerState> player = player(transaction, playerId);
        if (player.isEmpty()) {
            return ActionReport.rejected("unknown player " + playerId);
        }
        mutation.apply(player.get());
        return ActionReport.applied();
    }

    private Optional<PlayerState> player(MatchTransaction<M> transaction, UUID playerId) {
        Objects.requireNonNull(transaction, "transaction");
        // A null playerId throws NullPointerException instead of producing a rejected report.
        return transaction.players().player(Objects.requireNonNull(playerId, "playerId"));
    }

    /**
     * Callback run once on the found PlayerState by updateKnownPlayer.
     */
    @FunctionalInterface
    private interface PlayerMutation {
        void apply(PlayerState player);
    }
}
