/*
 * Keeps team scores, per-player kill statistics and the kill feed for a match, together with the
 * scoring constants they are computed from. recordKill and positive hit scores go through
 * awardScore, which credits both the player and the team, while penalties lower only one side. The
 * first team whose total reaches scoreLimit is remembered as winner. Player lookups through
 * playerStats create a zeroed entry on first use.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillResult;
import com.brabefen.taov.arcade.runtime.match.mode.common.PlayerKillStats;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmDamageDisposition;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmKillFeedEntry;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class ScoringStateModule implements MatchStateModule {

    private final double scoreLimit;
    private final double playerKillScore;
    private final double destroyScoreMultiplier;
    private final double redeployPenaltyScore;
    private final double mixedHitScoreMultiplier;
    private final double friendlyFirePenaltyMultiplier;
    private final double mixedDestroyCreditMultiplier;
    private final LinkedHashMap<TeamId, Double> scoreByTeam = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, PlayerKillStats> playerStatsById = new LinkedHashMap<>();
    private final ArrayList<TdmKillFeedEntry> killFeed = new ArrayList<>();
    /**
     * Set at most once, by awardTeamScore, and never cleared.
     */
    private Optional<TeamId> winnerTeamId = Optional.empty();

    /**
     * Limit, kill score, destroy multiplier and redeploy penalty must be finite and greater than
     * 0; the mixed-hit, friendly-fire and mixed-destroy multipliers need only be finite and at
     * least 0. Any other value throws IllegalArgumentException.
     */
    public ScoringStateModule(
        double scoreLimit,
        double playerKillScore,
        double destroyScoreMultiplier,
        double redeployPenaltyScore,
        double mixedHitScoreMultiplier,
        double friendlyFirePenaltyMultiplier,
        double mixedDestroyCreditMultiplier) {
        this.scoreLimit = requirePositive(scoreLimit, "scoreLimit");
        this.playerKillScore = requirePositive(playerKillScore, "playerKillScore");
        this.destroyScoreMultiplier = requirePositive(destroyScoreMultiplier, "destroyScoreMultiplier");
        this.redeployPenaltyScore = requirePositive(redeployPenaltyScore, "redeployPenaltyScore");
        this.mixedHitScoreMultiplier = requireNonNegative(mixedHitScoreMultiplier, "mixedHitScoreMultiplier");
        this.friendlyFirePenaltyMultiplier = requireNonNegative(
            friendlyFirePenaltyMultiplier,
            "friendlyFirePenaltyMultiplier");
        this.mixedDestroyCreditMultiplier = requireNonNegative(
            mixedDestroyCreditMultiplier,
            "mixedDestroyCreditMultiplier");
    }

    public double scoreLimit() {
        return scoreLimit;
    }

    public double playerKillScore() {
        return playerKillScore;
    }

    public double destroyScoreMultiplier() {
        return destroyScoreMultiplier;
    }

    public double redeployPenaltyScore() {
        return redeployPenaltyScore;
    }

    public double mixedHitScoreMultiplier() {
        return mixedHitScoreMultiplier;
    }

    public double friendlyFirePenaltyMultiplier() {
        return friendlyFirePenaltyMultiplier;
    }

    public double mixedDestroyCreditMultiplier() {
        return mixedDestroyCreditMultiplier;
    }

    /**
     * Returns 0 for an unknown team without adding it.
     */
    public double score(TeamId teamId) {
        return scoreByTeam.getOrDefault(teamId, 0.0D);
    }

    public Map<TeamId, Double> scoreByTeam() {
        return Collections.unmodifiableMap(scoreByTeam);
    }

    /**
     * Creates and stores empty stats on first access, so even a read adds the player to
     * playerStatsById.
     */
    public PlayerKillStats playerStats(UUID playerId) {
        return playerStatsById.computeIfAbsent(playerId, ignored -> new PlayerKillStats());
    }

    public Map<UUID, PlayerKillStats> playerStatsById() {
        return Collections.unmodifiableMap(playerStatsById);
    }

    public Optional<TeamId> winnerTeamId() {
        return winnerTeamId;
    }

    public List<TdmKillFeedEntry> killFeed() {
        return List.copyOf(killFeed);
    }

    public void ensureTeam(TeamId teamId) {
        scoreByTeam.putIfAbsent(teamId, 0.0D);
    }

    public void ensurePlayer(UUID playerId) {
        playerStats(playerId);
    }

    /**
     * A null player or a zero delta is ignored; negative deltas are passed on unchanged.
     */
    public void recordDestroy(UUID playerId, int delta) {
        if(playerId == null || delta == 0){
            return;
        }
        playerStats(playerId).addDestroy(delta);
    }

    public void recordKill(PlayerKillResult kill, long gameTick) {
        // Only applied results count. The victim always gets a death; the killer gets a kill and
        // playerKillScore only when killer, killer team and victim team are all known and the two
        // teams differ, so team kills and kills without a known killer score nothing.
        if(kill == null || !kill.result().isApplied()){
            return;
        }
        playerStats(kill.victimPlayerId()).addDeath();
        Optional<TeamId> scoringTeam = Optional.empty();
        if(kill.killerPlayerId().isPresent() && kill.killerTeamId().isPresent() && kill.victimTeamId().isPresent()
            && !kill.killerTeamId().get().equals(kill.victimTeamId().get())){
            var killerPlayerId = kill.killerPlayerId().get();
            var killerTeamId = kill.killerTeamId().get();
            playerStats(killerPlayerId).addKill();
            awardScore(killerPlayerId, killerTeamId, playerKillScore);
            scoringTeam = Optional.of(killerTeamId);
        }
        // Every applied kill adds a feed entry; scoringTeam stays empty when nobody scored.
        killFeed.add(new TdmKillFeedEntry(
            Math.max(0L, gameTick),
            kill.victimPlayerId(),
            kill.killerPlayerId(),
            scoringTeam));
    }

    public void awardScore(UUID playerId, TeamId teamId, double score) {
        // Non-finite or non-positive amounts are dropped silently, as in the other award and
        // penalty methods.
        if(playerId == null || teamId == null || !Double.isFinite(score) || score <= 0.0D){
            return;
        }
        ensurePlayer(playerId);
        ensureTeam(teamId);
        playerStats(playerId).addScore(score);
        awardTeamScore(teamId, score);
    }

    public void awardPersonalScore(UUID playerId, double score) {
        if(playerId == null || !Double.isFinite(score) || score <= 0.0D){
            return;
        }
        ensurePlayer(playerId);
        playerStats(playerId).addScore(score);
    }

    public void awardTeamScore(TeamId teamId, double score) {
        if(teamId == null || !Double.isFinite(score) || score <= 0.0D){
            return;
        }
        ensureTeam(teamId);
        // merge adds onto the current total. For example, with limit 100, a total of 95 plus 10
        // gives 105 and makes this team the winner unless another team already is.
        var teamScore = scoreByTeam.merge(teamId, score, Double::sum);
        if(teamScore >= scoreLimit && winnerTeamId.isEmpty()){
            winnerTeamId = Optional.of(teamId);
        }
    }

    public void penalizeTeam(TeamId teamId, double score) {
        if(teamId == null || !Double.isFinite(score) || score <= 0.0D){
            return;
        }
        ensureTeam(teamId);
        // Team scores floor at 0, so a total of 3 penalized by 5 becomes 0; a penalty does not
        // clear winnerTeamId.
        scoreByTeam.computeIfPresent(teamId, (ignored, current) -> Math.max(0.0D, current - score));
    }

    public void penalizePlayer(UUID playerId, double score) {
        if(playerId == null || !Double.isFinite(score) || score <= 0.0D){
            return;
        }
        playerStats(playerId).penalizeScore(score);
    }

    /**
     * A positive delta credits both player and team; a negative delta, from friendly fire, lowers
     * only the player's personal score. Returns the signed delta.
     */
    public double applyHitScore(UUID playerId, TeamId teamId, TdmDamageDisposition disposition, double damage) {
        var scoreDelta = hitScoreDelta(disposition, damage);
        if(scoreDelta > 0.0D){
            awardScore(playerId, teamId, scoreDelta);
        }else if(scoreDelta < 0.0D){
            penalizePlayer(playerId, -scoreDelta);
        }
        return scoreDelta;
    }

    public double hitScoreDelta(TdmDamageDisposition disposition, double damage) {
        if(!Double.isFinite(damage) || damage <= 0.0D){
            return 0.0D;
        }
        // A null disposition counts as NEUTRAL. With damage 10, mixed multiplier 0.5 and friendly
        // multiplier 2: HOSTILE gives 10, MIXED 5, FRIENDLY -20 and NEUTRAL 0.
        return switch(disposition == null ? TdmDamageDisposition.NEUTRAL : disposition){
            case HOSTILE -> damage;
            case MIXED -> damage * mixedHitScoreMultiplier;
            case FRIENDLY -> -damage * friendlyFirePenaltyMultiplier;
            case NEUTRAL -> 0.0D;
        };
    }

    private static double requirePositive(double value, String name) {
        if(!Double.isFinite(value) || value <= 0.0D){
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
        return value;
    }

    private static double requireNonNegative(double value, String name) {
        if(!Double.isFinite(value) || value < 0.0D){
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
        return value;
    }
}
