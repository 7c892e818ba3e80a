/*
 * Recovery work advanced one tick at a time against a match context; progress defaults to unknown.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.match.MatchContext;

@FunctionalInterface
public interface ArenaRecoveryTask {
    ArenaRecoveryStatus tick(MatchContext context);

    default ArenaRecoveryProgress progress() {
        return ArenaRecoveryProgress.unknown();
    }
}
