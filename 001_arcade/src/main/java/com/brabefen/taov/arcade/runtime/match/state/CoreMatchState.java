/*
 * Holds a match's fixed identity (id, level and creation tick) and its mutable current tick and
 * phase. The ticks never go below zero, and currentTick starts at createdTick and only moves
 * forward. The phase can be replaced at any time but is never null.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.brabefen.taov.arcade.runtime.identity.MatchId;

import java.util.Objects;

public final class CoreMatchState {
    private final MatchId matchId;
    private final String levelId;
    private final long createdTick;
    private long currentTick;
    private MatchPhase phase;

    public CoreMatchState(MatchId matchId, String levelId, long createdTick, MatchPhase phase) {
        this.matchId = Objects.requireNonNull(matchId, "matchId");
        this.levelId = requireValue(levelId, "levelId");
        // A negative start tick is stored as 0, for example -5 becomes 0.
        this.createdTick = Math.max(0L, createdTick);
        this.currentTick = this.createdTick;
        this.phase = Objects.requireNonNull(phase, "phase");
    }

    public MatchId matchId() {
        return matchId;
    }

    public String levelId() {
        return levelId;
    }

    public long createdTick() {
        return createdTick;
    }

    public long currentTick() {
        return currentTick;
    }

    public MatchPhase phase() {
        return phase;
    }

    /**
     * Only moves forward: a call with 90 while at 100 keeps 100. Because the current tick starts
     * at createdTick, it can never fall below createdTick.
     */
    public void advanceToTick(long gameTick) {
        currentTick = Math.max(currentTick, gameTick);
    }

    /**
     * No transition order is enforced, so any phase may follow any other.
     */
    public void phase(MatchPhase phase) {
        this.phase = Objects.requireNonNull(phase, "phase");
    }

    /**
     * Returns the trimmed text, so stored ids carry no surrounding whitespace; an all-space value
     * such as "  " throws.
     */
    private static String requireValue(String value, String name) {
        String checked = Objects.requireNonNull(value, name).trim();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(name + " cannot be blank");
        }
        return checked;
    }
}
