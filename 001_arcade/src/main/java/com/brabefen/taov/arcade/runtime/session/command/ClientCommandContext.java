/*
 * Carries who sent a command, the runtime to act on and the game tick.
 */
package com.brabefen.taov.arcade.runtime.session.command;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntime;

import java.util.Objects;
import java.util.UUID;

public record ClientCommandContext(UUID playerId, ArcadeRuntime runtime, long gameTick) {
    public ClientCommandContext {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(runtime, "runtime");
        // Negative ticks clamp to zero, e.g. -5 becomes 0.
        gameTick = Math.max(0L, gameTick);
    }
}
