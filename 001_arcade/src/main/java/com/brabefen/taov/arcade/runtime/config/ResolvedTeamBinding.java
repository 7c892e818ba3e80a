/*
 * A match's team id paired with the team config it resolved to; both are required non-null.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.identity.TeamId;

public record ResolvedTeamBinding(
        TeamId teamId,
        TeamConfig teamConfig
) {
    public ResolvedTeamBinding {
        java.util.Objects.requireNonNull(teamId, "teamId");
        java.util.Objects.requireNonNull(teamConfig, "teamConfig");
    }
}
