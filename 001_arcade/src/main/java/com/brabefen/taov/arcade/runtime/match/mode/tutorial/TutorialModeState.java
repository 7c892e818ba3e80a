/*
 * Holds the mutable progress of one tutorial run: the claimed trainee, the current scene and stage
 * of the bound definition, named actor bindings, per-marker and per-objective state, produced body
 * ids, two deadlines and a display message. Most changes that players can see call dirtyView,
 * which bumps viewRevision, so a reader can compare revisions to notice that something changed.
 * The scene and stage indexes point into bound.definition().scenes(), and currentScene and
 * currentStage read through them. The collection getters return unmodifiable copies, so callers
 * cannot change the internal maps or sets through them.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class TutorialModeState implements MatchModeState {
    private final BoundTutorialDefinition bound;
    private final LinkedHashMap<String, ActorId> bindings = new LinkedHashMap<>();
    private final LinkedHashMap<String, TutorialMarkerState> markers = new LinkedHashMap<>();
    private final LinkedHashMap<String, TutorialObjectiveState> objectives = new LinkedHashMap<>();
    private final LinkedHashSet<UUID> producedBodyIds = new LinkedHashSet<>();
    /**
     * A new run starts waiting for a trainee; claimTrainee records the player but does not change
     * this status itself.
     */
    private TutorialRunStatus runStatus = TutorialRunStatus.WAITING_FOR_TRAINEE;
    private Optional<UUID> traineePlayerId = Optional.empty();
    private int sceneIndex;
    private int stageIndex;
    /**
     * Both deadlines use -1 for "none set"; advanceStage resets only the stage deadline, and
     * closeDeadline changes only through its setter.
     */
    private long stageCompletionDeadline = -1L;
    private long closeDeadline = -1L;
    /**
     * The counter starts at 1, so the first generated id is "tutorial-actor-1".
     */
    private long nextActorSerial = 1L;
    private String message = "";
    private long viewRevision;

    public TutorialModeState(BoundTutorialDefinition bound) {
        this.bound = Objects.requireNonNull(bound, "bound");
        // Seeds one marker state per definition marker key, in definition order; requireMarker
        // rejects any id not seeded here.
        bound.definition().markers().keySet().forEach(key -> markers.put(key, new TutorialMarkerState()));
    }

    public BoundTutorialDefinition bound() {
        return bound;
    }

    public TutorialRunStatus runStatus() {
        return runStatus;
    }

    public void runStatus(TutorialRunStatus status) {
        this.runStatus = Objects.requireNonNull(status, "status");
        dirtyView();
    }

    public Optional<UUID> traineePlayerId() {
        return traineePlayerId;
    }

    public void claimTrainee(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Claiming again with the same player passes and only dirties the view again; only a
        // different player is rejected.
        if (traineePlayerId.isPresent() && traineePlayerId.filter(playerId::equals).isEmpty()) {
            throw new IllegalStateException("tutorial trainee is already claimed");
        }
        this.traineePlayerId = Optional.of(playerId);
        dirtyView();
    }

    public int sceneIndex() {
        return sceneIndex;
    }

    public int stageIndex() {
        return stageIndex;
    }

    public TutorialDefinition.Scene currentScene() {
        return bound.definition().scenes().get(sceneIndex);
    }

    public TutorialDefinition.Stage currentStage() {
        return currentScene().stages().get(stageIndex);
    }

    /**
     * True when both indexes sit on the last entries; e.g. with 3 scenes whose last has 2 stages,
     * that is scene 2, stage 1.
     */
    public boolean finalStage() {
        return sceneIndex == bound.definition().scenes().size() - 1
                && stageIndex == currentScene().stages().size() - 1;
    }

    public void advanceStage() {
        // Steps within the current scene while stages remain, otherwise rolls to stage 0 of the
        // next scene; e.g. at stage 1 of a 2-stage scene 0 it moves to scene 1, stage 0. At the
        // final stage this leaves sceneIndex past the last scene, where currentScene cannot read
        // it.
        if (stageIndex + 1 < currentScene().stages().size()) {
            stageIndex++;
        } else {
            sceneIndex++;
            stageIndex = 0;
        }
        stageCompletionDeadline = -1L;
        dirtyView();
    }

    public ActorId nextActorId() {
        // Post-increment returns the current serial and then advances it, so ids from one state do
        // not repeat.
        return ActorId.of("tutorial-actor-" + (nextActorSerial++));
    }

    public Optional<ActorId> binding(String key) {
        return Optional.ofNullable(bindings.get(Objects.requireNonNull(key, "id")));
    }

    public void bind(String key, ActorId actorId) {
        Objects.requireNonNull(actorId, "actorId");
        // putIfAbsent keeps the first actor for a key, so binding the same key twice throws
        // instead of replacing it; binding does not dirty the view.
        if (bindings.putIfAbsent(TutorialMarkerDefinition.requireValue(key, "binding"), actorId) != null) {
            throw new IllegalStateException("tutorial binding already exists " + key);
        }
    }

    public Map<String, ActorId> bindings() {
        return Map.copyOf(bindings);
    }

    public TutorialMarkerState requireMarker(String id) {
        TutorialMarkerState state = markers.get(Objects.requireNonNull(id, "markerId"));
        if (state == null) {
            throw new IllegalStateException("unknown tutorial marker " + id);
        }
        return state;
    }

    public Map<String, TutorialMarkerState> markers() {
        return Map.copyOf(markers);
    }

    /**
     * Discards every previous objective state and builds fresh ones, each starting INACTIVE with a
     * new runtime; a repeated id keeps the last entry at the first entry's position.
     */
    public void replaceObjectives(List<TutorialDefinition.ObjectiveEntry> definitions) {
        objectives.clear();
        for (TutorialDefinition.ObjectiveEntry definition : definitions) {
            objectives.put(definition.id(), new TutorialObjectiveState(definition));
        }
        dirtyView();
    }

    public Collection<TutorialObjectiveState> objectives() {
        return List.copyOf(objectives.values());
    }

    public Optional<TutorialObjectiveState> objective(String id) {
        return Optional.ofNullable(objectives.get(Objects.requireNonNull(id, "id")));
    }

    public void trackProducedBodies(Collection<UUID> bodyIds) {
        if (bodyIds == null) {
            return;
        }
        // A null collection is ignored, but a null id inside it throws; repeated ids collapse in
        // the set.
        bodyIds.forEach(id -> producedBodyIds.add(Objects.requireNonNull(id, "bodyId")));
    }

    public Set<UUID> producedBodyIds() {
        return Set.copyOf(producedBodyIds);
    }

    public long stageCompletionDeadline() {
        return stageCompletionDeadline;
    }

    public void stageCompletionDeadline(long value) {
        // Neither deadline setter calls dirtyView.
        this.stageCompletionDeadline = value;
    }

    public long closeDeadline() {
        return closeDeadline;
    }

    public void closeDeadline(long value) {
        this.closeDeadline = value;
    }

    public String message() {
        return message;
    }

    public void message(String value) {
        // Null is stored as an empty string, so message() never returns null.
        this.message = value == null ? "" : value;
        dirtyView();
    }

    public long viewRevision() {
        return viewRevision;
    }

    public void dirtyView() {
        viewRevision++;
    }
}
