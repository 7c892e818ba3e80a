/*
 * Represents how a match ended: either a victory for one non-null team or a draw. The sealed
 * interface permits only these two cases.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Objects;

public sealed interface MatchConclusion permits MatchConclusion.TeamVictory, MatchConclusion.Draw {
    record TeamVictory(TeamId teamId) implements MatchConclusion {
        public TeamVictory {
            Objects.requireNonNull(teamId, "teamId");
        }
    }

    record Draw() implements MatchConclusion {
    }
}
