/*
 * Immutable list of teams, each with an id, a display name that is never blank, and a tag set.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public record TeamDirectoryView(
        List<TeamView> teams
) {
    public TeamDirectoryView {
        teams = teams == null ? List.of() : List.copyOf(teams);
    }

    public record TeamView(
            TeamId teamId,
            String displayName,
            Set<ArcadeTag> tags
    ) {
        public TeamView {
            Objects.requireNonNull(teamId, "teamId");
            // Falls back to teamId.value() when the name is null or blank. Set.copyOf removes
            // duplicate tags and rejects null ones.
            displayName = displayName == null || displayName.isBlank() ? teamId.value() : displayName;
            tags = tags == null ? Set.of() : Set.copyOf(tags);
        }
    }
}
