/*
 * Mutable per-player tally of kills, deaths, destroys and a score that never drops below zero.
 * Kills and deaths step by one, while addDestroy adds whatever delta it is given.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

public final class PlayerKillStats {
    private int kills;
    private int deaths;
    private int destroys;
    private double score;

    public int kills() {
        return kills;
    }

    public int deaths() {
        return deaths;
    }

    public int destroys() {
        return destroys;
    }

    public double score() {
        return score;
    }

    public void addKill() {
        kills++;
    }

    public void addDeath() {
        deaths++;
    }

    public void addDestroy(int delta) {
        destroys += delta;
    }

    /**
     * Non-finite, zero or negative amounts are ignored, so NaN or infinity never reaches the
     * total.
     */
    public void addScore(double score) {
        if (!Double.isFinite(score) || score <= 0.0) {
            return;
        }
        this.score += score;
    }

    public void penalizeScore(double score) {
        if (!Double.isFinite(score) || score <= 0.0) {
            return;
        }
        // Floors at zero: a score of 3 penalized by 5 becomes 0.
        this.score = Math.max(0.0, this.score - score);
    }
}
