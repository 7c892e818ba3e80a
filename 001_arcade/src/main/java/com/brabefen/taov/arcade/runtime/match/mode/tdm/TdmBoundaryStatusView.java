/*
 * Grace-tick countdown for a boundary plus an outside flag, clamped so that 0 <= remaining <= max.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

public record TdmBoundaryStatusView(
    int remainingGraceTicks,
    int maxGraceTicks,
    boolean outside
) {
    public TdmBoundaryStatusView {
        maxGraceTicks = Math.max(0, maxGraceTicks);
        remainingGraceTicks = Math.max(0, Math.min(remainingGraceTicks, maxGraceTicks));
        // Outside is kept only once grace has started running down; with remaining equal to max it
        // is forced false.
        outside = outside && remainingGraceTicks < maxGraceTicks;
    }

    public static TdmBoundaryStatusView safe(int maxGraceTicks) {
        int normalized = Math.max(0, maxGraceTicks);
        return new TdmBoundaryStatusView(normalized, normalized, false);
    }
}
