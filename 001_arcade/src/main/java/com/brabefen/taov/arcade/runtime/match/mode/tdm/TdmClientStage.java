/*
 * Eight stage constants; TdmClientStateView holds exactly one, never null.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

public enum TdmClientStage {
    NOT_JOINED,
    CHOOSE_TEAM,
    CHOOSE_ROLE,
    DEPLOY,
    ALIVE,
    DEAD,
    ENDING,
    CLOSED
}
