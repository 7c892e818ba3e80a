/*
 * Describes one tutorial step: its type id, the bindings, markers, areas and blueprint entries it
 * refers to, any binding it produces, and how it executes into an action report. Each reference
 * set defaults to empty and the produced binding defaults to absent.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;

import java.util.Optional;
import java.util.Set;

public interface TutorialAction {
    String typeId();

    default Set<String> referencedBindings() {
        return Set.of();
    }

    default Optional<String> producedBinding() {
        return Optional.empty();
    }

    default Set<String> referencedMarkers() {
        return Set.of();
    }

    default Set<ArenaAreaId> referencedAreas() {
        return Set.of();
    }

    default Set<BlueprintEntryId> referencedBlueprintEntries() {
        return Set.of();
    }

    ActionReport execute(TutorialActionContext context);
}
