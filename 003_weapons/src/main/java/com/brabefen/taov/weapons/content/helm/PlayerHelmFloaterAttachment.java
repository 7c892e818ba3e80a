/*
 * Holds a floater count that never goes below zero; for example, add(-5) on a count of 3 leaves 0.
 */
package com.brabefen.taov.weapons.content.helm;

public final class PlayerHelmFloaterAttachment {
    private int floaterCount;

    public int floaterCount() {
        return floaterCount;
    }

    public void setFloaterCount(int floaterCount) {
        this.floaterCount = Math.max(0, floaterCount);
    }

    public void add(int amount) {
        setFloaterCount(floaterCount + amount);
    }
}
