/*
 * Optional match timer counted in game ticks. It starts on the first startIfNeeded call and
 * reports a timeout after durationTicks have passed.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.OptionalLong;

public final class FleetClockStateModule implements MatchStateModule {
    private final long durationTicks;
    /**
     * -1 marks "not started". A started value is never negative because startIfNeeded clamps it.
     */
    private long startedTick = -1L;

    public FleetClockStateModule(long durationTicks) {
        // Negative durations are clamped to 0, and a duration of 0 disables the clock.
        this.durationTicks = Math.max(0L, durationTicks);
    }

    public boolean enabled() {
        return durationTicks > 0L;
    }

    public long durationTicks() {
        return durationTicks;
    }

    public OptionalLong startedTick() {
        return startedTick < 0L ? OptionalLong.empty() : OptionalLong.of(startedTick);
    }

    /**
     * Only the first call records a tick, so calling this on every tick leaves the start
     * unchanged.
     */
    public void startIfNeeded(long gameTick) {
        if (startedTick < 0L) {
            startedTick = Math.max(0L, gameTick);
        }
    }

    /**
     * Example: with a duration of 1200 and a start at tick 100, tick 1299 gives 1199 (false) and
     * tick 1300 gives 1200 (true).
     */
    public boolean timedOut(long gameTick) {
        return enabled() && startedTick >= 0L && gameTick - startedTick >= durationTicks;
    }
}
