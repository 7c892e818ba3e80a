/*
 * Carries the game tick for one runtime call and clamps negative ticks to zero.
 */
package com.brabefen.taov.arcade.runtime.match;

public record MatchContext(long gameTick) {

    public MatchContext {
        gameTick = Math.max(0L, gameTick);
    }

}
