/*
 * Lists the four outcomes an arcade result can report.
 */
package com.brabefen.taov.arcade.runtime.arcade;

public enum ArcadeOutcome {
    APPLIED,
    FAILED,
    REJECTED,
    IGNORED
}
