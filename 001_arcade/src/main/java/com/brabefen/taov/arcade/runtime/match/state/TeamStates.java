/*
 * Keeps a mutable registry of team states in insertion order, plus a reverse index from each tag
 * to the ids of teams carrying it. addTeam keeps both maps in step, so teamsWithTag answers from
 * the index without scanning every team.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class TeamStates {
    private final LinkedHashMap<TeamId, TeamState> teamsById = new LinkedHashMap<>();
    private final LinkedHashMap<ArcadeTag, LinkedHashSet<TeamId>> teamIdsByTag = new LinkedHashMap<>();

    public void addTeam(TeamState team) {
        Objects.requireNonNull(team, "team");
        // Re-adding an id replaces the team but keeps its original map position. The old team's
        // tags are unindexed first, e.g. replacing red-tagged A with blue-tagged A removes the
        // emptied red set.
        TeamState previous = teamsById.put(team.teamId(), team);
        if (previous != null) {
            removeTagIndexes(previous);
        }
        team.tags().forEach(tag ->
                teamIdsByTag.computeIfAbsent(tag, ignored -> new LinkedHashSet<>())
                        .add(team.teamId())
        );
    }

    public Optional<TeamState> team(TeamId teamId) {
        return Optional.ofNullable(teamsById.get(Objects.requireNonNull(teamId, "teamId")));
    }

    public List<TeamState> teamsWithTag(ArcadeTag tag) {
        // An unknown tag gives an empty list; the result is a snapshot ordered by when each id
        // joined this tag's set.
        Set<TeamId> teamIds = teamIdsByTag.getOrDefault(Objects.requireNonNull(tag, "tag"), new LinkedHashSet<>());
        ArrayList<TeamState> teams = new ArrayList<>(teamIds.size());
        teamIds.forEach(teamId -> teams.add(teamsById.get(teamId)));
        return List.copyOf(teams);
    }

    /**
     * Read-only live view: later addTeam calls show through it.
     */
    public Map<TeamId, TeamState> teams() {
        return Collections.unmodifiableMap(teamsById);
    }

    private void removeTagIndexes(TeamState team) {
        team.tags().forEach(tag -> {
            LinkedHashSet<TeamId> teamIds = teamIdsByTag.get(tag);
            if (teamIds == null) {
                return;
            }
            teamIds.remove(team.teamId());
            if (teamIds.isEmpty()) {
                teamIdsByTag.remove(tag);
            }
        });
    }
}
