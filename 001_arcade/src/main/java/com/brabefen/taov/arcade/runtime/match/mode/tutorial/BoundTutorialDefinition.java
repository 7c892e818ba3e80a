/*
 * Pairs a tutorial definition with the team, trainee role, area configurations and blueprint
 * configurations it is bound to. It also offers lookups that throw on any identifier left unbound.
 * The three identity fields must be non-null, and the two maps are stored as immutable copies.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.config.ArenaAreaConfig;
import com.brabefen.taov.arcade.runtime.config.BlueprintConfig;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Map;
import java.util.Objects;

public record BoundTutorialDefinition(
        TutorialDefinition definition,
        TeamId teamId,
        RoleId traineeRoleId,
        Map<ArenaAreaId, ArenaAreaConfig> areas,
        Map<BlueprintEntryId, BlueprintConfig> blueprints
) {
    public BoundTutorialDefinition {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(teamId, "teamId");
        Objects.requireNonNull(traineeRoleId, "traineeRoleId");
        // A null map becomes empty, so later lookups throw IllegalStateException rather than
        // NullPointerException. Map.copyOf also rejects null keys or values, and the copy stops
        // later changes to the caller's map from reaching the record.
        areas = areas == null ? Map.of() : Map.copyOf(areas);
        blueprints = blueprints == null ? Map.of() : Map.copyOf(blueprints);
    }

    /**
     * A null id throws NullPointerException. An id with no entry throws IllegalStateException
     * naming its value, so this method never returns null.
     */
    public ArenaAreaConfig requireArea(ArenaAreaId areaId) {
        ArenaAreaConfig area = areas.get(Objects.requireNonNull(areaId, "areaId"));
        if (area == null) {
            throw new IllegalStateException("unbound tutorial area " + areaId.value());
        }
        return area;
    }

    /**
     * Follows the same rules as requireArea, applied to blueprint entries.
     */
    public BlueprintConfig requireBlueprint(BlueprintEntryId entryId) {
        BlueprintConfig blueprint = blueprints.get(Objects.requireNonNull(entryId, "entryId"));
        if (blueprint == null) {
            throw new IllegalStateException("unbound tutorial blueprint " + entryId.value());
        }
        return blueprint;
    }
}
