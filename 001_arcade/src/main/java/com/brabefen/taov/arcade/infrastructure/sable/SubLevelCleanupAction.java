/*
 * Two cleanup choices for a sub-level: delete or disassemble.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

public enum SubLevelCleanupAction {
    DELETE,
    DISASSEMBLE
}
