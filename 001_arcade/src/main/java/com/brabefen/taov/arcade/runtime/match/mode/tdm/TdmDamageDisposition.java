/*
 * Four damage disposition constants: hostile, mixed, friendly and neutral.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

public enum TdmDamageDisposition {
    HOSTILE,
    MIXED,
    FRIENDLY,
    NEUTRAL
}
