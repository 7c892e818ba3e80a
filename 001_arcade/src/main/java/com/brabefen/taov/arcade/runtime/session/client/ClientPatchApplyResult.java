/*
 * Outcomes of ClientViewStore.apply; only APPLIED and EMPTY advance the stored revision.
 */
package com.brabefen.taov.arcade.runtime.session.client;

public enum ClientPatchApplyResult {
    APPLIED,
    EMPTY,
    STALE_REVISION,
    UNKNOWN_DATA_TYPE,
    DECODE_FAILED
}
