/*
 * Blueprints a team can choose from, with each option normalized on construction so display code
 * gets a non-blank name, a trimmed type id and a non-negative limit.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public record BlueprintCatalogView(
        TeamId teamId,
        List<BlueprintOptionView> blueprints
) {
    public BlueprintCatalogView {
        Objects.requireNonNull(teamId, "teamId");
        blueprints = blueprints == null ? List.of() : List.copyOf(blueprints);
    }

    public record BlueprintOptionView(
            BlueprintEntryId blueprintEntryId,
            BlueprintId blueprintId,
            String displayName,
            Set<ArcadeTag> tags,
            String actorTypeId,
            int limit
    ) {
        public BlueprintOptionView {
            Objects.requireNonNull(blueprintEntryId, "blueprintEntryId");
            Objects.requireNonNull(blueprintId, "blueprintId");
            // A null or blank name falls back to the entry id's value(), so every option has a
            // label to show.
            displayName = displayName == null || displayName.isBlank()
                    ? blueprintEntryId.value()
                    : displayName;
            tags = tags == null ? Set.of() : Set.copyOf(tags);
            // Null becomes "" and other values are trimmed, so " x " is stored as "x".
            actorTypeId = actorTypeId == null ? "" : actorTypeId.trim();
            // Negative limits clamp to 0, so -3 is stored as 0.
            limit = Math.max(0, limit);
        }
    }
}
