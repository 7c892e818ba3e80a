package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;

import java.util.Objects;

/**
 * A tutorial marker, anchored either to an arena area or to an actor bound by spawn_actor.
 */
public record TutorialMarkerDefinition(
        String id,
        Kind kind,
        Anchor anchor,
        TutorialText text
) {
    public TutorialMarkerDefinition {
        id = requireValue(id, "marker id");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(anchor, "anchor");
        Objects.requireNonNull(text, "text");
    }

    /**
     * Shared by the tutorial types for their string ids: null throws, the value is trimmed, and a
     * blank result throws IllegalArgumentException "label cannot be blank".
     */
    public static String requireValue(String value, String label) {
        String checked = Objects.requireNonNull(value, label).trim();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(label + " cannot be blank");
        }
        return checked;
    }

    public enum Kind {
        VEHICLE,
        WAYPOINT,
        TARGET
    }

    public sealed interface Anchor permits AreaAnchor, ActorAnchor {
    }

    public record AreaAnchor(ArenaAreaId areaId) implements Anchor {
        public AreaAnchor {
            Objects.requireNonNull(areaId, "areaId");
        }
    }

    /**
     * Points at the actor a spawn_actor action bound under this name.
     */
    public record ActorAnchor(String actorBinding) implements Anchor {
        public ActorAnchor {
            actorBinding = requireValue(actorBinding, "actorBinding");
        }
    }
}
