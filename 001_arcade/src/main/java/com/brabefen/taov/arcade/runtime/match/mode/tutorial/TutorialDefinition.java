/*
 * Immutable tree for one tutorial: its id, a close delay in ticks, markers keyed by marker id, and
 * ordered scenes with ordered stages whose entries pair a decoded objective with display data.
 * Each level's constructor normalises nulls, copies its collections, rejects null elements and
 * rejects empty children. Any instance therefore has at least one scene, at least one stage per
 * scene and at least one objective per stage. Action and objective payloads are opaque here; only
 * their presence is checked.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** 教程定义。本体只校验公共结构；注册类型负责解码各自 payload。 */
public record TutorialDefinition(
        TutorialId id,
        long closeAfterTicks,
        Map<String, TutorialMarkerDefinition> markers,
        List<TutorialDefinition.Scene> scenes
) {
    public TutorialDefinition {
        Objects.requireNonNull(id, "id");
        // Negative delays are clamped rather than rejected, so -5 becomes 0.
        closeAfterTicks = Math.max(0L, closeAfterTicks);
        markers = copyMarkers(markers);
        scenes = scenes == null ? List.of() : List.copyOf(scenes);
        scenes.forEach(value -> Objects.requireNonNull(value, "scene"));
        if (scenes.isEmpty()) throw new IllegalArgumentException("tutorial requires at least one scene");
    }

    public record Scene(
            String id,
            List<TutorialAction> onEnter,
            List<TutorialAction> onComplete,
            List<Stage> stages
    ) {
        public Scene {
            id = TutorialMarkerDefinition.requireValue(id, "scene id");
            onEnter = copyActions(onEnter);
            onComplete = copyActions(onComplete);
            stages = stages == null ? List.of() : List.copyOf(stages);
            stages.forEach(value -> Objects.requireNonNull(value, "stage"));
            if (stages.isEmpty()) throw new IllegalArgumentException("scene requires at least one stage");
        }
    }

    public enum CompletionRule { ALL, ANY }

    public record Stage(
            String id,
            CompletionRule completionRule,
            long completionHoldTicks,
            List<TutorialAction> onEnter,
            List<TutorialAction> onComplete,
            List<ObjectiveEntry> objectives
    ) {
        public Stage {
            id = TutorialMarkerDefinition.requireValue(id, "stage id");
            // A null rule falls back to ALL, the same default the compiler uses when
            // completionRule is absent from the JSON.
            completionRule = completionRule == null ? CompletionRule.ALL : completionRule;
            completionHoldTicks = Math.max(0L, completionHoldTicks);
            onEnter = copyActions(onEnter);
            onComplete = copyActions(onComplete);
            objectives = objectives == null ? List.of() : List.copyOf(objectives);
            objectives.forEach(value -> Objects.requireNonNull(value, "objective"));
            if (objectives.isEmpty()) throw new IllegalArgumentException("stage requires at least one objective");
        }
    }

    public record ObjectiveEntry(
            String id,
            TutorialObjective objective,
            Optional<String> markerId,
            TutorialText presentation,
            Optional<String> iconId
    ) {
        public ObjectiveEntry {
            id = TutorialMarkerDefinition.requireValue(id, "objective id");
            Objects.requireNonNull(objective, "objective");
            markerId = clean(markerId);
            Objects.requireNonNull(presentation, "presentation");
            iconId = clean(iconId);
        }
    }

    /**
     * Each key must equal its marker's own id, so looking a marker up by key and reading
     * marker.id() always agree. The result comes from Map.copyOf, which does not keep insertion
     * order.
     */
    private static Map<String, TutorialMarkerDefinition> copyMarkers(Map<String, TutorialMarkerDefinition> value) {
        if (value == null || value.isEmpty()) return Map.of();
        var copy = new LinkedHashMap<String, TutorialMarkerDefinition>();
        value.forEach((k, marker) -> {
            Objects.requireNonNull(marker, "marker");
            if (!marker.id().equals(k)) throw new IllegalArgumentException("marker key does not match marker id " + k);
            if (copy.putIfAbsent(k, marker) != null) throw new IllegalArgumentException("duplicate marker id " + k);
        });
        return Map.copyOf(copy);
    }

    /**
     * A null or empty list becomes the shared empty list; otherwise the list is copied and null
     * actions are rejected.
     */
    private static List<TutorialAction> copyActions(List<TutorialAction> value) {
        if (value == null || value.isEmpty()) return List.of();
        var copy = List.copyOf(value);
        copy.forEach(action -> Objects.requireNonNull(action, "action"));
        return copy;
    }

    /**
     * Trims the text and drops blank results, so Optional.of("  ") becomes empty and Optional.of("
     * hud ") becomes Optional.of("hud").
     */
    private static Optional<String> clean(Optional<String> value) {
        return value == null ? Optional.empty() : value.map(String::trim).filter(text -> !text.isEmpty());
    }
}
