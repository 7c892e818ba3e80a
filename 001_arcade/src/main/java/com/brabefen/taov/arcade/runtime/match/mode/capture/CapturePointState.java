/*
 * Mutable state of one capture point. Its box and label are fixed; it also holds the owner and the
 * team that partial progress belongs to. It keeps progress in 0..1, a contested flag and an
 * owned-tick counter, plus the latest per-team head counts and per-player tick counters for
 * conquer and defense scoring. Setters are package-private, so only code in this package, such as
 * the capture processor, changes it, and each setter normalises its input.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class CapturePointState {
    private final ArenaAreaId areaId;
    private final String displayLabel;
    private final BoxAreaGeometry area;
    private TeamId ownerTeam;
    /**
     * The team whose progress is currently on the point; it can be set while ownerTeam is empty,
     * during a neutral capture.
     */
    private TeamId progressTeam;
    private double progress;
    private boolean contested;
    private long ownedTicks;
    /**
     * Counts written each tick; the field always holds an unmodifiable map.
     */
    private Map<TeamId, Integer> playersByTeam = Map.of();
    /**
     * Ticks each player has built toward their next conquer award; an entry is removed when the
     * player is no longer credited or when the counter falls to 0.
     */
    private final LinkedHashMap<UUID, Long> captureScoreTicksByPlayer = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, Long> defenseScoreTicksByPlayer = new LinkedHashMap<>();

    public CapturePointState(
            ArenaAreaId areaId,
            String displayLabel,
            BoxAreaGeometry area
    ) {
        this.areaId = Objects.requireNonNull(areaId, "areaId");
        this.displayLabel = Objects.requireNonNull(displayLabel, "displayLabel");
        this.area = Objects.requireNonNull(area, "area");
    }

    public ArenaAreaId areaId() {
        return areaId;
    }

    public String displayLabel() {
        return displayLabel;
    }

    public BoxAreaGeometry area() {
        return area;
    }

    public Optional<TeamId> ownerTeam() {
        return Optional.ofNullable(ownerTeam);
    }

    public Optional<TeamId> progressTeam() {
        return Optional.ofNullable(progressTeam);
    }

    public double progress() {
        return progress;
    }

    public boolean contested() {
        return contested;
    }

    public long ownedTicks() {
        return ownedTicks;
    }

    public Map<TeamId, Integer> playersByTeam() {
        return playersByTeam;
    }

    void ownerTeam(TeamId ownerTeam) {
        this.ownerTeam = ownerTeam;
    }

    void progressTeam(TeamId progressTeam) {
        this.progressTeam = progressTeam;
    }

    /**
     * Clamped into 0..1; NaN or infinite values become 0.
     */
    void progress(double progress) {
        this.progress = clamp(progress);
    }

    void contested(boolean contested) {
        this.contested = contested;
    }

    /**
     * Negative values become 0.
     */
    void ownedTicks(long ownedTicks) {
        this.ownedTicks = Math.max(0L, ownedTicks);
    }

    /**
     * Keeps only entries with a team and a positive count, so an empty point stores an empty map.
     */
    void playersByTeam(Map<TeamId, Integer> playersByTeam) {
        if (playersByTeam == null || playersByTeam.isEmpty()) {
            this.playersByTeam = Map.of();
            return;
        }
        LinkedHashMap<TeamId, Integer> copy = new LinkedHashMap<>();
        playersByTeam.forEach((teamId, count) -> {
            if (teamId != null && count != null && count > 0) {
                copy.put(teamId, count);
            }
        });
        this.playersByTeam = Map.copyOf(copy);
    }

    long advanceCaptureScoreTicks(UUID playerId) {
        return advanceScoreTicks(captureScoreTicksByPlayer, playerId);
    }

    long advanceDefenseScoreTicks(UUID playerId) {
        return advanceScoreTicks(defenseScoreTicksByPlayer, playerId);
    }

    void captureScoreTicks(UUID playerId, long ticks) {
        scoreTicks(captureScoreTicksByPlayer, playerId, ticks);
    }

    void defenseScoreTicks(UUID playerId, long ticks) {
        scoreTicks(defenseScoreTicksByPlayer, playerId, ticks);
    }

    void retainCaptureScorePlayers(Set<UUID> playerIds) {
        retainScorePlayers(captureScoreTicksByPlayer, playerIds);
    }

    void retainDefenseScorePlayers(Set<UUID> playerIds) {
        retainScorePlayers(defenseScoreTicksByPlayer, playerIds);
    }

    /**
     * Increments and returns the player's counter, which starts at 1 on first use; a null id
     * returns 0 and stores nothing.
     */
    private static long advanceScoreTicks(Map<UUID, Long> ticksByPlayer, UUID playerId) {
        if (playerId == null) {
            return 0L;
        }
        return ticksByPlayer.merge(playerId, 1L, Long::sum);
    }

    /**
     * A non-positive remainder removes the entry instead of storing 0.
     */
    private static void scoreTicks(Map<UUID, Long> ticksByPlayer, UUID playerId, long ticks) {
        if (playerId == null) {
            return;
        }
        if (ticks <= 0L) {
            ticksByPlayer.remove(playerId);
            return;
        }
        ticksByPlayer.put(playerId, ticks);
    }

    /**
     * A null or empty set clears every counter; otherwise the counters of ids not in the set are
     * dropped.
     */
    private static void retainScorePlayers(Map<UUID, Long> ticksByPlayer, Set<UUID> playerIds) {
        if (playerIds == null || playerIds.isEmpty()) {
            ticksByPlayer.clear();
            return;
        }
        ticksByPlayer.keySet().removeIf(playerId -> !playerIds.contains(playerId));
    }

    private static double clamp(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
