/*
 * Pairs an objective entry with the runtime its objective creates, plus a status that starts
 * INACTIVE. createRuntime runs once per state, so each new state built by replaceObjectives gets a
 * fresh runtime.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import java.util.Objects;

public final class TutorialObjectiveState {
    private final TutorialDefinition.ObjectiveEntry definition;
    private final TutorialObjectiveRuntime runtime;
    private TutorialObjectiveStatus status = TutorialObjectiveStatus.INACTIVE;

    public TutorialObjectiveState(TutorialDefinition.ObjectiveEntry definition) {
        this.definition = Objects.requireNonNull(definition, "definition");
        // A null runtime from createRuntime throws here.
        this.runtime = Objects.requireNonNull(definition.objective().createRuntime(), "runtime");
    }

    public TutorialDefinition.ObjectiveEntry definition() {
        return definition;
    }

    public TutorialObjectiveRuntime runtime() {
        return runtime;
    }

    public TutorialObjectiveStatus status() {
        return status;
    }

    public void status(TutorialObjectiveStatus status) {
        this.status = Objects.requireNonNull(status, "status");
    }
}
