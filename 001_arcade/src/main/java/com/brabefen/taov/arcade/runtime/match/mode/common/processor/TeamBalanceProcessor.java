/*
 * Keeps a two-team balance flag in TeamBalanceStateModule with hysteresis, and uses effective
 * player counts both to veto manual team choices and to pick respawn transfers. refresh compares
 * the teams' counts to turn balance on or off and stores which team is larger and which is
 * smaller. respawnTransferTarget only reads that stored state, so it reflects the most recent
 * refresh. Effective counts include connected players and recently disconnected ones.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.TeamBalanceStateModule;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Owns reusable two-team balance policy. */
public final class TeamBalanceProcessor<M extends SharedBattleModeState> {
    /**
     * Balance turns on when the gap reaches 3 or more and turns off at 1 or less. A gap of exactly
     * 2 keeps the current state.
     */
    public static final int TRIGGER_DIFFERENCE = 2;
    public static final int RELEASE_DIFFERENCE = 1;
    /**
     * A disconnected player keeps counting for 200 ticks after their last state change.
     */
    public static final long DISCONNECT_GRACE_TICKS = 20L * 10L;

    public ActionReport refresh(MatchTransaction<M> transaction) {
        TeamBalanceStateModule state = state(transaction);
        List<TeamId> teams = teams(transaction);
        // With any team count other than two, balance is switched off.
        if (teams.size() != 2) {
            state.deactivate();
            return ActionReport.ignored("team balance requires exactly two teams");
        }
        int firstCount = effectiveCount(transaction, teams.get(0), null);
        int secondCount = effectiveCount(transaction, teams.get(1), null);
        int difference = Math.abs(firstCount - secondCount);
        // For example, an active balance at 6 against 4 has a gap of 2, so it stays on and is
        // activated again below; at 5 against 4 it is released.
        if (state.active() && difference <= RELEASE_DIFFERENCE) {
            state.deactivate();
            return ActionReport.applied("team balance completed");
        }
        if (!state.active() && difference <= TRIGGER_DIFFERENCE) {
            return ActionReport.ignored("team balance is not required");
        }
        if (difference == 0) {
            state.deactivate();
            return ActionReport.ignored("teams are balanced");
        }
        // The gap is at least 2 here, so the counts can never be tied.
        TeamId larger = firstCount > secondCount ? teams.get(0) : teams.get(1);
        TeamId smaller = firstCount > secondCount ? teams.get(1) : teams.get(0);
        state.activate(larger, smaller);
        return ActionReport.applied("team balance active");
    }

    /**
     * Operators, players choosing their current team, and setups without exactly two teams are
     * always allowed. Both counts leave out the chooser, so at 5 against 5 the choice is allowed,
     * while at 6 against 5 it is rejected.
     */
    public ActionReport validateManualChoice(
            MatchTransaction<M> transaction,
            UUID playerId,
            TeamId targetTeamId,
            boolean operator
    ) {
        if (operator) {
            return ActionReport.applied();
        }
        if (transaction.players().player(playerId).flatMap(PlayerState::teamId).filter(targetTeamId::equals).isPresent()) {
            return ActionReport.applied();
        }
        List<TeamId> teams = teams(transaction);
        if (teams.size() != 2) {
            return ActionReport.applied();
        }
        TeamId otherTeamId = teams.get(0).equals(targetTeamId) ? teams.get(1) : teams.get(0);
        int targetCount = effectiveCount(transaction, targetTeamId, playerId);
        int otherCount = effectiveCount(transaction, otherTeamId, playerId);
        if (targetCount > otherCount) {
            return ActionReport.rejected("team choice would increase team imbalance");
        }
        return ActionReport.applied();
    }

    public Optional<TeamId> respawnTransferTarget(MatchTransaction<M> transaction, PlayerState player) {
        TeamBalanceStateModule state = state(transaction);
        if (!state.active()) {
            return Optional.empty();
        }
        Optional<TeamId> larger = state.largerTeamId();
        // Only players on the stored larger team are offered the smaller team; everyone else gets
        // empty.
        if (!larger.isEmpty() && !player.teamId().filter(larger.get()::equals).isEmpty()) {
            return state.smallerTeamId();
        }
        return Optional.empty();
    }

    private int effectiveCount(MatchTransaction<M> transaction, TeamId teamId, UUID excludedPlayerId) {
        int count = 0;
        long gameTick = transaction.context().gameTick();
        for (PlayerState player : transaction.players().players()) {
            // A null excludedPlayerId excludes nobody, because equals(null) is false.
            if (player.playerId().equals(excludedPlayerId) || player.teamId().filter(teamId::equals).isEmpty()) {
                continue;
            }
            if (counts(player, gameTick)) {
                count++;
            }
        }
        return count;
    }

    private boolean counts(PlayerState player, long gameTick) {
        // Disconnected players still count until the grace period runs out.
        return switch (player.presence()) {
            case CONNECTED -> true;
            // The Math.max clamp treats a tick earlier than the state change as zero elapsed. A
            // player who disconnected at tick 1000 counts through tick 1200 but not at 1201.
            case DISCONNECTED -> Math.max(0, gameTick - player.lastStateChangeTick()) <= DISCONNECT_GRACE_TICKS;
            case LEFT -> false;
        };
    }

    private List<TeamId> teams(MatchTransaction<M> transaction) {
        // Team order follows the key order of the teams map, which decides which team counts as
        // first in refresh.
        return new ArrayList<>(transaction.teams().teams().keySet());
    }

    private TeamBalanceStateModule state(MatchTransaction<M> transaction) {
        return transaction.mode().requireModule(TeamBalanceStateModule.class);
    }
}
