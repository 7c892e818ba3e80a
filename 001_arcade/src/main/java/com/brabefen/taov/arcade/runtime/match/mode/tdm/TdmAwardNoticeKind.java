/*
 * Fixed set of award kinds; every TdmAwardNotice must carry one, never null.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

public enum TdmAwardNoticeKind {
    HIT_SCORE,
    MIXED_HIT_SCORE,
    FRIENDLY_FIRE_PENALTY,
    KILL_SCORE,
    DESTROY_CREDIT,
    REDEPLOY_PENALTY,
    OBJECTIVE_SCORE,
    CONQUER_SCORE,
    DEFENSE_SCORE
}
