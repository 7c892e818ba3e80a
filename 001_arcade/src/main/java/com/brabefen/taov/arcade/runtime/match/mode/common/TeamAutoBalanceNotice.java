/*
 * Records a player's team move by auto-balance and whether their role carried over; both team ids
 * must be non-null.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Objects;

public record TeamAutoBalanceNotice(
        TeamId previousTeamId,
        TeamId newTeamId,
        boolean rolePreserved
) {
    public TeamAutoBalanceNotice {
        Objects.requireNonNull(previousTeamId, "previousTeamId");
        Objects.requireNonNull(newTeamId, "newTeamId");
    }
}
