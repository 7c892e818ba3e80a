/*
 * Tracks a match time limit in ticks: the clock starts on the first startIfNeeded call, and
 * timedOut compares elapsed ticks against the configured duration, where a duration of 0 means no
 * limit.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.OptionalLong;

public final class MatchClockStateModule implements MatchStateModule {

    private final long durationTicks;
    /**
     * -1 marks a clock that has not started; any stored start is at least 0.
     */
    private long startedTick = -1L;

    public MatchClockStateModule(long durationTicks) {
        this.durationTicks = Math.max(0L, durationTicks);
    }

    public long durationTicks() {
        return durationTicks;
    }

    public boolean enabled() {
        return durationTicks > 0L;
    }

    public OptionalLong startedTick() {
        return startedTick < 0L ? OptionalLong.empty() : OptionalLong.of(startedTick);
    }

    public void startIfNeeded(long gameTick) {
        if(startedTick < 0L){
            startedTick = Math.max(0L, gameTick);
        }
    }

    public long elapsedTicks(long gameTick) {
        if(startedTick < 0L){
            return 0L;
        }
        return Math.max(0L, gameTick - startedTick);
    }

    public boolean timedOut(long gameTick) {
        // For example, a 600-tick duration started at tick 100 times out from tick 700 onward; a
        // clock that has not started never times out.
        return enabled() && startedTick >= 0L && elapsedTicks(gameTick) >= durationTicks;
    }
}
