/*
 * Lifecycle hooks an objective runtime can override for activation, each tick, each match fact and
 * deactivation; each defaults to doing nothing.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.fact.MatchFact;

public interface TutorialObjectiveRuntime {
    default void onActivate(TutorialObjectiveContext context) {
    }

    default void onTick(TutorialObjectiveContext context) {
    }

    default void onFact(TutorialObjectiveContext context, MatchFact fact) {
    }

    default void onDeactivate(TutorialObjectiveContext context) {
    }
}
