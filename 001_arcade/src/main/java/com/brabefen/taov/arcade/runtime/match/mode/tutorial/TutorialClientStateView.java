/*
 * Immutable snapshot of a tutorial run for the client: tutorial id, current scene and stage ids,
 * run status, a message, and one view per objective and per marker. The constructors replace null
 * strings with "" and null lists or Optionals with empty ones. They copy lists so later changes by
 * the caller do not leak in, and they reject null elements, so consumers never need null checks.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** 发往客户端的教程视图。 */
public record TutorialClientStateView(
        TutorialId tutorialId,
        String sceneId,
        String stageId,
        TutorialRunStatus runStatus,
        String message,
        List<TutorialClientStateView.ObjectiveView> objectives,
        List<TutorialClientStateView.MarkerView> markers
) {
    public TutorialClientStateView {
        Objects.requireNonNull(tutorialId, "tutorialId");
        sceneId = sceneId == null ? "" : sceneId;
        stageId = stageId == null ? "" : stageId;
        Objects.requireNonNull(runStatus, "runStatus");
        message = message == null ? "" : message;
        objectives = objectives == null ? List.of() : List.copyOf(objectives);
        objectives.forEach(value -> Objects.requireNonNull(value, "objective"));
        markers = markers == null ? List.of() : List.copyOf(markers);
        markers.forEach(value -> Objects.requireNonNull(value, "marker"));
    }

    public record ObjectiveView(
            String id,
            TutorialText presentation,
            Optional<String> iconId,
            TutorialObjectiveStatus status
    ) {
        public ObjectiveView {
            id = TutorialMarkerDefinition.requireValue(id, "objective id");
            Objects.requireNonNull(presentation, "presentation");
            // A null Optional is treated as absent, so callers may pass null where they mean
            // Optional.empty().
            iconId = iconId == null ? Optional.empty() : iconId;
            Objects.requireNonNull(status, "status");
        }
    }

    public record MarkerView(
            String id,
            TutorialMarkerDefinition.Kind kind,
            boolean visible,
            TutorialObjectiveStatus status,
            TutorialText text,
            Optional<WorldPose> worldPose,
            List<UUID> bodyIds
    ) {
        public MarkerView {
            // Marker and objective ids go through the same requireValue check that the definition
            // records use, so view ids follow the definition's id rules.
            id = TutorialMarkerDefinition.requireValue(id, "marker id");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(text, "text");
            worldPose = worldPose == null ? Optional.empty() : worldPose;
            bodyIds = bodyIds == null ? List.of() : List.copyOf(bodyIds);
            bodyIds.forEach(value -> Objects.requireNonNull(value, "bodyId"));
            // A marker points at either a fixed world pose or a set of body ids, never both.
            // Having neither is allowed: an empty worldPose with bodyIds [] passes.
            if (worldPose.isPresent() && !bodyIds.isEmpty()) {
                throw new IllegalArgumentException("tutorial marker cannot have both worldPose and bodyIds");
            }
        }
    }
}
