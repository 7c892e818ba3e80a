/*
 * Sampled snapshot of a cannon cycle; remainingTicks is floored at zero and totalTicks is raised
 * to at least remainingTicks.
 */
package com.brabefen.taov.core.cannon.mount;

import org.jetbrains.annotations.NotNull;

public record CannonCycleView(
        @NotNull CannonCycleKind kind,
        int remainingTicks,
        int totalTicks,
        long sampledGameTick
) {
    public CannonCycleView {
        remainingTicks = Math.max(0, remainingTicks);
        totalTicks = Math.max(remainingTicks, totalTicks);
    }

    @NotNull
    public static CannonCycleView unknown(long sampledGameTick) {
        return new CannonCycleView(CannonCycleKind.UNKNOWN, 0, 0, sampledGameTick);
    }

    public float remainingProgress(long gameTick) {
        if (totalTicks <= 0 || remainingTicks <= 0) {
            return 0.0f;
        }
        // Counts ticks since sampling, never negative. Example: 40 of 100 ticks remaining, queried
        // 10 ticks later, gives 30/100 = 0.3.
        long elapsed = Math.max(0L, gameTick - sampledGameTick);
        return Math.clamp((float) (remainingTicks - elapsed) / (float) totalTicks, 0.0f, 1.0f);
    }
}
