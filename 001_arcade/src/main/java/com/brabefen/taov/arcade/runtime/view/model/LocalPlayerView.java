/*
 * One player's state for display: presence and life state are required, while team and role may be
 * absent.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record LocalPlayerView(
        UUID playerId,
        PlayerPresence presence,
        Optional<TeamId> teamId,
        Optional<RoleId> roleId,
        PlayerLifeState lifeState
) {
    public LocalPlayerView {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(presence, "presence");
        // A null Optional is stored as Optional.empty(), so callers test isPresent() rather than
        // null. A missing presence or life state throws NullPointerException.
        teamId = teamId == null ? Optional.empty() : teamId;
        roleId = roleId == null ? Optional.empty() : roleId;
        Objects.requireNonNull(lifeState, "lifeState");
    }
}
