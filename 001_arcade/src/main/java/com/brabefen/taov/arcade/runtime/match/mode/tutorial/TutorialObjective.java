/*
 * Describes an objective by its type id and the bindings and areas it refers to, both empty by
 * default, and creates its runtime.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;

import java.util.Set;

public interface TutorialObjective {
    String typeId();

    default Set<String> referencedBindings() {
        return Set.of();
    }

    default Set<ArenaAreaId> referencedAreas() {
        return Set.of();
    }

    TutorialObjectiveRuntime createRuntime();
}
