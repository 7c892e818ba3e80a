/*
 * Relation of a target to the observer. A candidate that is given no relation defaults to NEUTRAL.
 */
package com.brabefen.taov.core.firecontrol;

public enum TargetRelation {
    HOSTILE,
    ALLY,
    NEUTRAL
}
