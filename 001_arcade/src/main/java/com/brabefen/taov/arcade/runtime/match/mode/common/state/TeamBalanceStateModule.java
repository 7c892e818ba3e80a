/*
 * Records whether team balancing is active and, while it is, which team is the larger and which
 * the smaller. activate sets the flag and both teams together. deactivate clears all three, so
 * after it the team getters return empty.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.Objects;
import java.util.Optional;

public final class TeamBalanceStateModule implements MatchStateModule {

    private boolean active;
    private TeamId largerTeamId;
    private TeamId smallerTeamId;

    public boolean active() {
        return active;
    }

    public Optional<TeamId> largerTeamId() {
        return Optional.ofNullable(largerTeamId);
    }

    public Optional<TeamId> smallerTeamId() {
        return Optional.ofNullable(smallerTeamId);
    }

    /**
     * Sets the flag before checking the ids, and each null id throws NullPointerException.
     */
    public void activate(TeamId largerTeamId, TeamId smallerTeamId) {
        active = true;
        this.largerTeamId = Objects.requireNonNull(largerTeamId, "largerTeamId");
        this.smallerTeamId = Objects.requireNonNull(smallerTeamId, "smallerTeamId");
    }

    public void deactivate() {
        active = false;
        largerTeamId = null;
        smallerTeamId = null;
    }
}
