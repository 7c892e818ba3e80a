/*
 * Maps each arena area to the blueprint entries allowed there and answers lookups by area,
 * treating an unknown area as allowing none.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record DeployAreaBlueprintOptionsView(
        Map<ArenaAreaId, List<BlueprintEntryId>> blueprintsByArea
) {
    public DeployAreaBlueprintOptionsView {
        // Entries are copied one by one so that a null list value becomes empty and a null area
        // key fails with NullPointerException. Map.copyOf then makes the result unmodifiable, with
        // unspecified iteration order.
        LinkedHashMap<ArenaAreaId, List<BlueprintEntryId>> copy = new LinkedHashMap<>();
        if (blueprintsByArea != null) {
            blueprintsByArea.forEach((areaId, blueprints) -> {
                Objects.requireNonNull(areaId, "areaId");
                copy.put(areaId, blueprints == null ? List.of() : List.copyOf(blueprints));
            });
        }
        blueprintsByArea = Map.copyOf(copy);
    }

    public List<BlueprintEntryId> blueprints(ArenaAreaId areaId) {
        return blueprintsByArea.getOrDefault(areaId, List.of());
    }

    /**
     * If area A maps to [e1, e2], allows(A, e2) is true. An area absent from the map yields an
     * empty list, so allows returns false.
     */
    public boolean allows(ArenaAreaId areaId, BlueprintEntryId blueprintEntryId) {
        return blueprints(areaId).contains(blueprintEntryId);
    }
}
