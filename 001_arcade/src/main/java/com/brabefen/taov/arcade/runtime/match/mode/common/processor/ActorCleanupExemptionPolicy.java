/*
 * A per-actor predicate that decides, for a given transaction, whether an actor is exempt from
 * unoccupied-actor cleanup; none() supplies a policy that exempts no actor.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;

@FunctionalInterface
public interface ActorCleanupExemptionPolicy<M extends SharedBattleModeState> {
    boolean exemptFromUnoccupiedCleanup(MatchTransaction<M> transaction, ActorState actor);

    static <M extends SharedBattleModeState> ActorCleanupExemptionPolicy<M> none() {
        return (transaction, actor) -> false;
    }
}
