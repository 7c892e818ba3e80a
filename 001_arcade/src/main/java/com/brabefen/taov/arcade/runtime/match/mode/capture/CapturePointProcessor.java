/*
 * Runs the per-tick rules for capture points while a match is running. For each point, tick first
 * finds the players standing on it: they must be connected, alive and on a team, inside the
 * point's box, and inside an action area their team may use. It stores the per-team counts on the
 * point and moves capture progress and ownership. It then awards team score to the owner and
 * personal conquer or defense score to the players present. All changes go to the shared
 * CapturePointState objects, and ownership is settled before either scoring step reads it.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.common.PlayerWorldPositionResolver;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ScoringProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmAwardNoticeKind;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Holds no match state of its own; everything it reads and writes comes from the transaction
 * passed to tick.
 */
public final class CapturePointProcessor {
    /**
     * Gives a player's current pose from the match state; a player with no pose is not counted on
     * any point.
     */
    private final PlayerWorldPositionResolver playerPositions;
    /**
     * Applies personal conquer and defense awards and reports whether each one applied.
     */
    private final ScoringProcessor<CaptureModeState> scoringProcessor;

    public CapturePointProcessor(
            PlayerWorldPositionResolver playerPositions,
            ScoringProcessor<CaptureModeState> scoringProcessor
    ) {
        this.playerPositions = Objects.requireNonNull(playerPositions, "playerPositions");
        this.scoringProcessor = Objects.requireNonNull(scoringProcessor, "scoringProcessor");
    }

    /**
     * Returns applied when at least one point changed its progress, ownership or contested flag,
     * or when at least one award was counted; otherwise it returns ignored. Points are visited in
     * the module's insertion order.
     */
    public ActionReport tick(MatchTransaction<CaptureModeState> transaction) {
        if (transaction.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match is not running");
        }
        var points = points(transaction);
        int updated = 0;
        int scored = 0;
        for (var point : points.mutablePoints()) {
            var occupants = playersInPoint(transaction, point.area());
            var playersByTeam = occupants.countsByTeam();
            // Stores this tick's counts on the point, where views read them; an empty map means
            // nobody is on the point.
            point.playersByTeam(playersByTeam);
            boolean changed = advancePoint(point, playersByTeam, points);
            // Both scoring steps run after advancePoint, so a point captured this tick has its
            // owned-tick count restarted at 0 and raised to 1 here.
            scored += scoreOwnedPoint(transaction, point, points);
            scored += scorePlayerPresence(transaction, point, occupants, points);
            if (changed) {
                updated++;
            }
        }
        if (updated == 0 && scored == 0) {
            return ActionReport.ignored("capture points unchanged");
        }
        return ActionReport.applied("capture points updated=" + updated + ", scored=" + scored);
    }

    /**
     * Owner score comes from ownership alone, so an owned point keeps scoring while it is
     * contested or empty. Example: with scoreIntervalTicks 20 the owner gets scorePerInterval on
     * the 20th consecutive owned tick, and the counter restarts at 0. A neutral point keeps its
     * counter at 0.
     */
    private int scoreOwnedPoint(
            MatchTransaction<CaptureModeState> transaction,
            CapturePointState point,
            CapturePointStateModule points
    ) {
        if (point.ownerTeam().isEmpty()) {
            point.ownedTicks(0L);
            return 0;
        }
        point.ownedTicks(point.ownedTicks() + 1L);
        if (point.ownedTicks() < points.scoreIntervalTicks()) {
            return 0;
        }
        transaction.mode().awardTeamScore(
                point.ownerTeam().orElseThrow(),
                points.scorePerInterval(),
                transaction.context().gameTick()
        );
        point.ownedTicks(0L);
        return 1;
    }

    /**
     * On a neutral point only a lone team earns conquer ticks. On an owned point, other teams earn
     * conquer ticks only while no owner player is present, and owner players earn defense ticks
     * whenever they are present, even when contested. The retain calls drop the counter of any
     * player not credited this tick, so stepping off the point restarts that player's interval.
     */
    private int scorePlayerPresence(
            MatchTransaction<CaptureModeState> transaction,
            CapturePointState point,
            PointOccupants occupants,
            CapturePointStateModule points
    ) {
        TeamId owner = point.ownerTeam().orElse(null);
        LinkedHashSet<UUID> capturePlayers = new LinkedHashSet<>();
        LinkedHashSet<UUID> defensePlayers = new LinkedHashSet<>();
        int scored = 0;
        if (owner == null) {
            // When two or more teams share a neutral point nobody earns anything, and the empty
            // sets below clear every counter.
            if (occupants.countsByTeam().size() == 1) {
                for (List<PlayerState> players : occupants.playersByTeam().values()) {
                    scored += scoreConquerPlayers(transaction, point, points, players, capturePlayers);
                }
            }
            point.retainCaptureScorePlayers(capturePlayers);
            point.retainDefenseScorePlayers(defensePlayers);
            return scored;
        }

        boolean ownerPresent = occupants.countsByTeam().getOrDefault(owner, 0) > 0;
        if (!ownerPresent) {
            // With the owner absent, every other team present is credited, even when several of
            // them share the point.
            for (var entry : occupants.playersByTeam().entrySet()) {
                if (entry.getKey().equals(owner)) {
                    continue;
                }
                scored += scoreConquerPlayers(transaction, point, points, entry.getValue(), capturePlayers);
            }
        }

        for (PlayerState player : occupants.playersByTeam().getOrDefault(owner, List.of())) {
            UUID playerId = player.playerId();
            defensePlayers.add(playerId);
            long ticks = point.advanceDefenseScoreTicks(playerId);
            if (ticks >= points.playerDefenseScoreIntervalTicks()) {
                ActionReport report = scoringProcessor.awardPersonalObjectiveScore(
                        transaction,
                        playerId,
                        points.playerDefenseScorePerInterval(),
                        TdmAwardNoticeKind.DEFENSE_SCORE
                );
                if (report.isApplied()) {
                    scored++;
                }
                // The counter is reset whether or not the award applied. It grows by one per tick
                // and the interval is at least 1, so the remainder here is 0, which removes the
                // entry. For example, an interval of 40 awards on the 40th tick and then starts
                // over.
                point.defenseScoreTicks(playerId, ticks - points.playerDefenseScoreIntervalTicks());
            }
        }
        point.retainCaptureScorePlayers(capturePlayers);
        point.retainDefenseScorePlayers(defensePlayers);
        return scored;
    }

    /**
     * Adds each player to capturePlayers so that the caller keeps their counters, and counts only
     * the awards that the scoring processor reports as applied.
     */
    private int scoreConquerPlayers(
            MatchTransaction<CaptureModeState> transaction,
            CapturePointState point,
            CapturePointStateModule points,
            List<PlayerState> players,
            Set<UUID> capturePlayers
    ) {
        int scored = 0;
        for (PlayerState player : players) {
            UUID playerId = player.playerId();
            capturePlayers.add(playerId);
            long ticks = point.advanceCaptureScoreTicks(playerId);
            if (ticks >= points.playerCaptureScoreIntervalTicks()) {
                ActionReport report = scoringProcessor.awardPersonalObjectiveScore(
                        transaction,
                        playerId,
                        points.playerCaptureScorePerInterval(),
                        TdmAwardNoticeKind.CONQUER_SCORE
                );
                if (report.isApplied()) {
                    scored++;
                }
                point.captureScoreTicks(playerId, ticks - points.playerCaptureScoreIntervalTicks());
            }
        }
        return scored;
    }

    /**
     * Returns true when the contested flag, progress or ownership changed. Progress moves only
     * when exactly one team is present; an empty or contested point stays frozen. The per-tick
     * rate is min(players, maxCapturePlayers) / captureDurationTicks. For example, 5 players with
     * a max of 3 and a duration of 200 give 3/200 = 0.015, so a neutral point is taken in about 67
     * ticks.
     */
    private boolean advancePoint(
            CapturePointState point,
            Map<TeamId, Integer> playersByTeam,
            CapturePointStateModule options
    ) {
        var activeTeam = activeTeam(playersByTeam).orElse(null);
        boolean contested = playersByTeam.size() > 1;
        boolean changed = point.contested() != contested;
        point.contested(contested);
        if (activeTeam == null || contested) {
            return changed;
        }
        double delta = (double) Math.min(playersByTeam.getOrDefault(activeTeam, 0), options.maxCapturePlayers())
                / options.captureDurationTicks();
        if (delta <= 0.0) {
            return changed;
        }
        TeamId owner = point.ownerTeam().orElse(null);
        if (owner != null) {
            if (owner.equals(activeTeam)) {
                // The owner standing alone raises progress back toward 1.0 without changing
                // ownership.
                double next = Math.min(1.0D, point.progress() + delta);
                changed |= Double.compare(next, point.progress()) != 0;
                point.progress(next);
                point.progressTeam(owner);
                return changed;
            }
            // Another team standing alone first drains the owner's progress, and whatever delta
            // the drain did not use carries over into a neutral capture. Example: progress 0.3 and
            // delta 0.5 give reduced 0 and remaining 0.2, the owner is cleared, and advanceNeutral
            // starts the attacker at 0.2.
            double remaining = delta;
            double reduced = Math.max(0.0D, point.progress() - remaining);
            // Runs before point.progress(reduced), so it subtracts the amount actually drained
            // from the old progress.
            remaining -= point.progress() - reduced;
            changed |= Double.compare(reduced, point.progress()) != 0;
            point.progress(reduced);
            point.progressTeam(owner);
            // Losing all progress makes the point neutral and stops owner scoring.
            if (point.progress() <= 0.0D) {
                point.ownerTeam(null);
                point.progressTeam(null);
                point.ownedTicks(0L);
                changed = true;
            }
            if (remaining > 0.0D) {
                changed |= advanceNeutral(point, activeTeam, remaining);
            }
            return changed;
        }
        return changed | advanceNeutral(point, activeTeam, delta);
    }

    /**
     * Moves a neutral point toward activeTeam. Progress left by a different team is drained first,
     * and any delta left over is then added for activeTeam. For example, another team at 0.1 and a
     * delta of 0.25 leave 0.15 for activeTeam. Reaching 1.0 makes activeTeam the owner and
     * restarts ownedTicks.
     */
    private boolean advanceNeutral(CapturePointState point, TeamId activeTeam, double delta) {
        TeamId progressTeam = point.progressTeam().orElse(null);
        boolean changed = false;
        if (progressTeam != null && !progressTeam.equals(activeTeam)) {
            double reduced = Math.max(0.0D, point.progress() - delta);
            double remaining = reduced > 0.0D ? 0.0D : delta - point.progress();
            changed |= Double.compare(reduced, point.progress()) != 0;
            point.progress(reduced);
            if (point.progress() <= 0.0D) {
                point.progressTeam(null);
            }
            if (remaining <= 0.0D) {
                return changed;
            }
            delta = remaining;
        }
        point.progressTeam(activeTeam);
        double next = Math.min(1.0D, point.progress() + delta);
        changed |= Double.compare(next, point.progress()) != 0;
        point.progress(next);
        if (point.progress() >= 1.0D) {
            point.ownerTeam(activeTeam);
            point.progressTeam(activeTeam);
            point.ownedTicks(0L);
            changed = true;
        }
        return changed;
    }

    /**
     * A team is active only when it is the sole team with players present; an empty or shared
     * point has no active team.
     */
    private Optional<TeamId> activeTeam(Map<TeamId, Integer> playersByTeam) {
        if (playersByTeam.size() != 1) {
            return Optional.empty();
        }
        return playersByTeam.keySet().stream().findFirst();
    }

    /**
     * A player counts only when their pose lies inside the point's box on all three axes and
     * inside an action area their team may use. Teams appear in the order in which their first
     * counted player is met.
     */
    private PointOccupants playersInPoint(MatchTransaction<CaptureModeState> transaction, BoxAreaGeometry area) {
        LinkedHashMap<TeamId, Integer> counts = new LinkedHashMap<>();
        LinkedHashMap<TeamId, List<PlayerState>> players = new LinkedHashMap<>();
        for (PlayerState player : transaction.players().players()) {
            if (player.presence() != PlayerPresence.CONNECTED
                    || player.lifeState() != PlayerLifeState.ALIVE
                    || player.teamId().isEmpty()) {
                continue;
            }
            TeamId teamId = player.teamId().orElseThrow();
            var pose = playerPositions.resolve(transaction.state(), player.playerId());
            if (pose.isEmpty() || !contains(area, pose.get())) {
                continue;
            }
            if (!inActionArea(transaction, teamId, pose.get())) {
                continue;
            }
            counts.merge(teamId, 1, Integer::sum);
            players.computeIfAbsent(teamId, ignored -> new ArrayList<>()).add(player);
        }
        return new PointOccupants(counts, players);
    }

    /**
     * Only X and Z are checked. An action area tagged for another team returns false, even inside
     * the main action area. Otherwise the mode's main action area returns true. Failing both, the
     * player must be inside an action area with no team tag or with this team's tag. Areas whose
     * geometry is not a box are ignored.
     */
    private boolean inActionArea(
            MatchTransaction<CaptureModeState> transaction,
            TeamId teamId,
            WorldPose pose
    ) {
        ArcadeTag ownTeamTag = ArcadeMatchTags.team(teamId);
        Set<ArcadeTag> allTeamTags = teamTags(transaction);
        LinkedHashSet<ArcadeTag> otherTeamTags = new LinkedHashSet<>(allTeamTags);
        otherTeamTags.remove(ownTeamTag);

        boolean inOther = transaction.arena().areasWithTag(ArcadeMatchTags.ACTION_AREA).stream()
                .filter(area -> otherTeamTags.stream().anyMatch(area::hasTag))
                .map(ArenaAreaState::area)
                .flatMap(Optional::stream)
                .filter(BoxAreaGeometry.class::isInstance)
                .map(BoxAreaGeometry.class::cast)
                .anyMatch(area -> containsXz(area, pose));
        if (inOther) {
            return false;
        }

        if (transaction.mode().actionMainArea()
                .filter(area -> containsXz(area, pose))
                .isPresent()) {
            return true;
        }

        return transaction.arena().areasWithTag(ArcadeMatchTags.ACTION_AREA).stream()
                .anyMatch(area -> {
                    var box = area.area()
                            .filter(BoxAreaGeometry.class::isInstance)
                            .map(BoxAreaGeometry.class::cast);
                    if (box.filter(value -> containsXz(value, pose)).isEmpty()) {
                        return false;
                    }
                    boolean hasTeamTag = allTeamTags.stream().anyMatch(area::hasTag);
                    return !hasTeamTag || area.hasTag(ownTeamTag);
                });
    }

    /**
     * Collects the tag of every team in the match, which separates team-restricted action areas
     * from shared ones.
     */
    private static Set<ArcadeTag> teamTags(MatchTransaction<CaptureModeState> transaction) {
        LinkedHashSet<ArcadeTag> tags = new LinkedHashSet<>();
        transaction.teams().teams().keySet().forEach(teamId -> tags.add(ArcadeMatchTags.team(teamId)));
        return tags;
    }

    /**
     * Bounds are inclusive, so a player exactly on a face counts as inside.
     */
    private static boolean contains(BoxAreaGeometry area, WorldPose pose) {
        return containsXz(area, pose)
                && pose.y() >= area.minY()
                && pose.y() <= area.maxY();
    }

    private static boolean containsXz(BoxAreaGeometry area, WorldPose pose) {
        return pose.x() >= area.minX()
                && pose.x() <= area.maxX()
                && pose.z() >= area.minZ()
                && pose.z() <= area.maxZ();
    }

    private static CapturePointStateModule points(MatchTransaction<CaptureModeState> transaction) {
        return transaction.mode().requireModule(CapturePointStateModule.class);
    }

    /**
     * Snapshot of who is on a point. Map.copyOf makes both maps unmodifiable, and teams with a
     * null id or a null or empty player list are left out of the player map.
     */
    private record PointOccupants(Map<TeamId, Integer> countsByTeam, Map<TeamId, List<PlayerState>> playersByTeam) {
        private PointOccupants {
            countsByTeam = countsByTeam == null ? Map.of() : Map.copyOf(countsByTeam);
            LinkedHashMap<TeamId, List<PlayerState>> copiedPlayers = new LinkedHashMap<>();
            if (playersByTeam != null) {
                playersByTeam.forEach((teamId, players) -> {
                    if (teamId != null && players != null && !players.isEmpty()) {
                        copiedPlayers.put(teamId, List.copyOf(players));
                    }
                });
            }
            playersByTeam = Map.copyOf(copiedPlayers);
        }
    }
}
