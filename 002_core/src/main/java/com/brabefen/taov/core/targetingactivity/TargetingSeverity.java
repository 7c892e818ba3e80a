/*
 * Ordered targeting severities, compared by numeric rank, in which LOCK outranks SCAN.
 */
package com.brabefen.taov.core.targetingactivity;

public enum TargetingSeverity {
    SCAN(0),
    LOCK(1);

    private final int rank;

    TargetingSeverity(int rank) {
        this.rank = rank;
    }

    public int rank() {
        return rank;
    }

    /**
     * True when this severity is equal or higher; for example, LOCK.atLeast(SCAN) holds but
     * SCAN.atLeast(LOCK) does not.
     */
    public boolean atLeast(TargetingSeverity other) {
        return rank >= other.rank;
    }
}
