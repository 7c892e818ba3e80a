/*
 * A functional hook that maps an actor in a match transaction to an optional stable team.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;

import java.util.Optional;

@FunctionalInterface
public interface ActorStableTeamResolver<M extends SharedBattleModeState> {
    Optional<TeamId> resolve(MatchTransaction<M> transaction, ActorState actor);

    /**
     * Returns a resolver that ignores both arguments and always yields an empty Optional.
     */
    static <M extends SharedBattleModeState> ActorStableTeamResolver<M> none() {
        return (transaction, actor) -> Optional.empty();
    }
}
