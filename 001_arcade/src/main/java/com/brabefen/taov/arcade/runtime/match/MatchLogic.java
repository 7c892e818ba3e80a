/*
 * Contract for mode-specific match rules: the runtime hands each command, fact and tick to it,
 * together with one open transaction for that call.
 */
package com.brabefen.taov.arcade.runtime.match;

import com.brabefen.taov.arcade.runtime.command.MatchCommand;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;

public interface MatchLogic<M extends MatchModeState> {

    void handleCommand(MatchTransaction<M> tx, MatchCommand command);

    void handleFact(MatchTransaction<M> tx, MatchFact fact);

    /**
     * Ticks do nothing unless a mode overrides this.
     */
    default void tick(MatchTransaction<M> tx) {
    }

}
