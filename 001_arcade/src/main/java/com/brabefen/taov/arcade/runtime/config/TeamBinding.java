/*
 * Pairs a team id with the team configuration id it uses; the constructor rejects either being
 * null with NullPointerException.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.identity.TeamConfigId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Objects;

public record TeamBinding(
        TeamId teamId,
        TeamConfigId teamConfigId
) {
    public TeamBinding {
        Objects.requireNonNull(teamId, "teamId");
        Objects.requireNonNull(teamConfigId, "teamConfigId");
    }
}
