/*
 * One initial spawn for a fleet match: which team, blueprint and arena area to use, plus the actor
 * tags and their JSON parameters.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public record FleetInitialDeploymentPlan(
        TeamId teamId,
        BlueprintId blueprintId,
        ArenaAreaId areaId,
        Set<ArcadeTag> actorTags,
        Map<ArcadeTag, JsonObject> actorTagParams
) {
    public FleetInitialDeploymentPlan {
        Objects.requireNonNull(teamId, "teamId");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(areaId, "areaId");
        // Null collections become empty. Set.copyOf and Map.copyOf return unmodifiable copies and
        // reject null entries.
        actorTags = actorTags == null ? Set.of() : Set.copyOf(actorTags);
        actorTagParams = actorTagParams == null ? Map.of() : Map.copyOf(actorTagParams);
    }

    /**
     * A plan carrying FleetTags.FLAG registers its actor as a team objective once it has been
     * spawned.
     */
    public boolean flag() {
        return actorTags.contains(FleetTags.FLAG);
    }
}
