/*
 * Decides how a team-scored match ends from a map of team to score. scoreLimitConclusion gives a
 * result only once some team has reached a positive, finite limit, while timeLimitConclusion
 * always returns one for when time runs out. Both read a null score as 0.0 and give a Draw when
 * the top score is shared. The class holds no state and cannot be instantiated.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class MatchResultSupport {

    private MatchResultSupport() {
    }

    /**
     * Single pass that tracks the highest score, its team and whether another entry matched it
     * exactly. Example with limit 100: A=100, B=80 gives A the victory; A=100, B=100 gives a Draw;
     * A=90, B=90 gives empty because no team reached the limit.
     */
    public static Optional<MatchConclusion> scoreLimitConclusion(Map<TeamId, Double> scoreByTeam, double scoreLimit) {
        if (scoreByTeam == null || !Double.isFinite(scoreLimit) || scoreLimit <= 0.0) {
            return Optional.empty();
        }
        double bestScore = Double.NEGATIVE_INFINITY;
        TeamId bestTeam = null;
        boolean tied = false;
        boolean anyAtLimit = false;
        for (Map.Entry<TeamId, Double> entry : scoreByTeam.entrySet()) {
            double score = entry.getValue() == null ? 0.0 : entry.getValue();
            if (score >= scoreLimit) {
                anyAtLimit = true;
            }
            int compare = Double.compare(score, bestScore);
            if (compare > 0) {
                bestScore = score;
                bestTeam = entry.getKey();
                // A strictly higher score clears any earlier tie, so only a tie at the final best
                // score makes a Draw.
                tied = false;
            } else if (compare == 0) {
                tied = true;
            }
        }
        // bestTeam is still null here when the map is empty.
        if (!anyAtLimit || bestTeam == null) {
            return Optional.empty();
        }
        return tied ? Optional.of(new MatchConclusion.Draw()) : Optional.of(new MatchConclusion.TeamVictory(bestTeam));
    }

    public static MatchConclusion timeLimitConclusion(Map<TeamId, Double> scoreByTeam) {
        if (scoreByTeam == null || scoreByTeam.isEmpty()) {
            return new MatchConclusion.Draw();
        }
        List<Map.Entry<TeamId, Double>> sorted = scoreByTeam.entrySet().stream()
                .sorted(Map.Entry.<TeamId, Double>comparingByValue(Comparator.nullsFirst(Double::compareTo)).reversed())
                .toList();
        if (sorted.isEmpty()) {
            return new MatchConclusion.Draw();
        }
        double best = sorted.getFirst().getValue() == null ? 0.0 : sorted.getFirst().getValue();
        // Counts the entries equal to the best score. For example, A=30, B=30, C=10 gives a count
        // of 2 and a Draw, while A=30, B=10 gives A the victory.
        long count = sorted.stream()
                .filter(entry -> Double.compare(entry.getValue() == null ? 0.0 : entry.getValue(), best) == 0)
                .count();
        return count > 1 ? new MatchConclusion.Draw() : new MatchConclusion.TeamVictory(sorted.getFirst().getKey());
    }
}
