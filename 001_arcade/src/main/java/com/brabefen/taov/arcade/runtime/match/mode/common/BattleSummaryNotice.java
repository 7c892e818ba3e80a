/*
 * Carries the scoreboard for a battle summary and rejects a null scoreboard at construction.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.brabefen.taov.arcade.runtime.view.model.ScoreboardView;

import java.util.Objects;

public record BattleSummaryNotice(ScoreboardView scoreboard) {
    public BattleSummaryNotice {
        scoreboard = Objects.requireNonNull(scoreboard, "scoreboard");
    }
}
