/*
 * Outcomes that a target sample can report, carried by TargetSampleResult.
 */
package com.brabefen.taov.core.firecontrol;

public enum TargetSampleStatus {
    SAMPLED,
    TEMPORARILY_UNAVAILABLE,
    MISSING,
    REMOVED
}
