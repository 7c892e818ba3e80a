/*
 * Tracks objective destruction and decides the result of a fleet match from that state. refresh
 * runs first, copying the damage state's destroyed flag into objective status.
 * concludeIfEliminated then reads those statuses per team. FleetMatchLogic calls them in that
 * order so a conclusion sees the latest destructions.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.mode.common.MatchConclusion;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;

import java.util.ArrayList;

public final class FleetObjectiveProcessor {
    public ActionReport refresh(MatchTransaction<FleetModeState> transaction) {
        var destroyed = 0;
        // Objectives already marked DESTROYED are skipped, so each one is counted only on the
        // refresh that first sees it destroyed.
        for (var objective : transaction.mode().objectives().objectives()) {
            if (objective.status() == FleetObjectiveStatus.DESTROYED) {
                continue;
            }
            var actor = transaction.actors().actor(objective.actorId()).orElse(null);
            var logicallyDestroyed = transaction.mode().actorDamage(objective.actorId())
                    .map(value -> value.destroyed())
                    .orElse(false);
            // Destruction comes from the damage state, not from the actor's presence; an actor
            // that is gone but was logically destroyed still counts as destroyed.
            if (logicallyDestroyed) {
                transaction.mode().objectives().markDestroyed(objective.actorId());
                destroyed++;
            } else if (actor == null || actor.isDeleted()) {
                // An objective that vanished without being destroyed stops the loop; any
                // objectives marked earlier in the same pass stay marked.
                return ActionReport.failed("fleet objective disappeared without logical destruction "
                        + objective.actorId().value());
            }
        }
        return destroyed == 0
                ? ActionReport.ignored("no fleet objective changes")
                : ActionReport.applied("destroyed " + destroyed + " fleet objective(s)");
    }

    /**
     * A team with no ACTIVE objective, including one that never registered any, counts as
     * eliminated.
     */
    public ActionReport concludeIfEliminated(MatchTransaction<FleetModeState> transaction) {
        if (transaction.mode().conclusion().isPresent()) {
            return ActionReport.ignored("fleet match already concluded");
        }
        var eliminated = new ArrayList<TeamId>();
        for (TeamId teamId : transaction.teams().teams().keySet()) {
            if (transaction.mode().objectives().activeObjectives(teamId).isEmpty()) {
                eliminated.add(teamId);
            }
        }
        if (eliminated.isEmpty()) {
            return ActionReport.ignored("all fleet teams retain an objective");
        }
        // If every team is eliminated in the same pass, for example both last objectives destroyed
        // by one fact, the result is a draw.
        if (eliminated.size() == transaction.teams().teams().size()) {
            transaction.mode().conclude(new MatchConclusion.Draw());
            return ActionReport.applied("all fleet objectives destroyed; draw");
        }
        // The winner is the first non-eliminated team in the team map's key order. With teams A, B
        // and C where only C is eliminated, A is picked.
        var winner = transaction.teams().teams().keySet().stream()
                .filter(candidate -> !eliminated.contains(candidate))
                .findFirst()
                .orElseThrow();
        transaction.mode().conclude(new MatchConclusion.TeamVictory(winner));
        return ActionReport.applied("fleet objectives eliminated; winner " + winner.value());
    }
}
