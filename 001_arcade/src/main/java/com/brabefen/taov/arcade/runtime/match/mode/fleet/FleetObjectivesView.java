/*
 * Holds the objective list sent to clients; null becomes empty, otherwise the list is copied.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import java.util.List;

public record FleetObjectivesView(List<FleetObjectiveView> objectives) {
    public FleetObjectivesView {
        objectives = objectives == null ? List.of() : List.copyOf(objectives);
    }
}
