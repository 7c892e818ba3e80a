/*
 * Bundles what a tutorial action receives when it executes: the match transaction over tutorial
 * mode state, the game services, and the actor-tracking and cleanup abilities, all typed to the
 * same mode state.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.ActorTrackingAbility;
import com.brabefen.taov.arcade.runtime.match.ability.CleanupAbility;

import java.util.Objects;

public record TutorialActionContext(
        MatchTransaction<TutorialModeState> transaction,
        ArcadeGameServices services,
        ActorTrackingAbility<TutorialModeState> actorTracking,
        CleanupAbility<TutorialModeState> cleanup
) {

    /**
     * All four parts are required, so actions can use them without null checks.
     */
    public TutorialActionContext {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(services, "services");
        Objects.requireNonNull(actorTracking, "actorTracking");
        Objects.requireNonNull(cleanup, "cleanup");
    }

    /**
     * Shortcut to the transaction's mode state, so actions need not reach through the transaction.
     */
    public TutorialModeState mode() {
        return transaction.mode();
    }
}
