/*
 * Feedback direction; buffer entries with different kinds are never merged.
 */
package com.brabefen.taov.arcade.runtime.match.feedback;

public enum DamageFeedbackKind {
    TAKEN,
    DEALT
}
