/*
 * Describes who a view is built for and at which game tick, along with the match mode and its
 * install config.
 */
package com.brabefen.taov.arcade.runtime.view;

import com.brabefen.taov.arcade.runtime.config.MatchInstallConfig;
import com.brabefen.taov.arcade.runtime.config.MatchModeId;

import java.util.Objects;
import java.util.UUID;

public record MatchViewContext(
        UUID viewerPlayerId,
        MatchModeId matchModeId,
        MatchInstallConfig installConfig,
        long gameTick
) {
    public MatchViewContext {
        Objects.requireNonNull(viewerPlayerId, "viewerPlayerId");
        Objects.requireNonNull(matchModeId, "matchModeId");
        Objects.requireNonNull(installConfig, "installConfig");
        // Negative ticks are clamped to zero; for example, -5 becomes 0.
        gameTick = Math.max(0L, gameTick);
    }
}
