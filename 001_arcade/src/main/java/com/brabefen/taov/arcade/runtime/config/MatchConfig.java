/*
 * Match definition that names its mode config, its arena config and the teams it binds by id only;
 * the config set and the validator resolve and check those ids later.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.identity.ArenaConfigId;
import com.brabefen.taov.arcade.runtime.identity.MatchConfigId;
import com.brabefen.taov.arcade.runtime.identity.MatchModeConfigId;

import java.util.List;

public record MatchConfig(
        MatchConfigId id,
        String displayName,
        MatchModeConfigId matchModeConfigId,
        ArenaConfigId arenaConfigId,
        List<TeamBinding> teams
) {
    public MatchConfig {
        java.util.Objects.requireNonNull(id, "id");
        displayName = displayName == null || displayName.isBlank() ? id.value() : displayName;
        java.util.Objects.requireNonNull(matchModeConfigId, "matchModeConfigId");
        java.util.Objects.requireNonNull(arenaConfigId, "arenaConfigId");
        // A null team list becomes empty and then fails the at-least-one check, so every
        // MatchConfig binds one team or more.
        teams = teams == null ? List.of() : List.copyOf(teams);
        teams.forEach(team -> java.util.Objects.requireNonNull(team, "team"));
        if (teams.isEmpty()) {
            throw new IllegalArgumentException("match config must bind at least one team");
        }
    }
}
