/*
 * Decides whether a team may act on an actor, using the actor's team:* tags and, where the mode
 * locks them, its deployment team. All public checks go through teamRestriction, which scans the
 * tags once. It rejects blank or unknown team names and more than one distinct declared team, and
 * otherwise gives the declared team if there is one. An invalid restriction denies access, and its
 * message is what validationError reports.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ActorTeamAccessRules {
    private static final String TEAM_TAG_PREFIX = "team:";

    private ActorTeamAccessRules() {
    }

    public static boolean allows(
        SharedBattleModeState mode,
        ActorState actor,
        TeamId actingTeamId,
        Set<TeamId> knownTeamIds
    ) {
        Objects.requireNonNull(actor, "actor");
        return allows(mode, actor.tags(), actor.deploymentTeamId(), actingTeamId, knownTeamIds);
    }

    public static boolean allows(
        SharedBattleModeState mode,
        Set<ArcadeTag> actorTags,
        Optional<TeamId> deploymentTeamId,
        TeamId actingTeamId,
        Set<TeamId> knownTeamIds
    ) {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(actingTeamId, "actingTeamId");
        TeamRestriction restriction = teamRestriction(actorTags, knownTeamIds);
        if (!restriction.valid()) {
            return false;
        }
        // A valid declared team takes precedence over any deployment team, and only that team is
        // allowed.
        if (restriction.teamId().isPresent()) {
            return restriction.teamId().get().equals(actingTeamId);
        }
        // With no declared team, access is open unless the mode locks deployment-team actors. Even
        // then, a null or empty deployment team allows anyone, and otherwise only the matching
        // team passes.
        return !mode.lockDeploymentTeamActors() || deploymentTeamId == null || deploymentTeamId
            .map(actingTeamId::equals)
            .orElse(true);
    }

    public static Optional<String> validationError(Set<ArcadeTag> actorTags, Set<TeamId> knownTeamIds) {
        TeamRestriction restriction = teamRestriction(actorTags, knownTeamIds);
        return restriction.valid() ? Optional.empty() : Optional.of(restriction.message());
    }

    /**
     * Runs the same tag check as allows but ignores mode and deployment team, so an actor without
     * team:* tags allows every team.
     */
    public static boolean allowsDeclaredTeam(Set<ArcadeTag> actorTags, TeamId actingTeamId, Set<TeamId> knownTeamIds) {
        Objects.requireNonNull(actingTeamId, "actingTeamId");
        TeamRestriction restriction = teamRestriction(actorTags, knownTeamIds);
        return restriction.valid()
            && restriction.teamId().map(actingTeamId::equals).orElse(true);
    }

    private static TeamRestriction teamRestriction(Set<ArcadeTag> actorTags, Set<TeamId> knownTeamIds) {
        // Null known teams means no team is known, so any team:* tag becomes invalid.
        Set<TeamId> known = knownTeamIds == null ? Set.of() : Set.copyOf(knownTeamIds);
        LinkedHashSet<TeamId> declared = new LinkedHashSet<>();
        for (ArcadeTag tag : actorTags == null ? Set.<ArcadeTag>of() : actorTags) {
            String value = tag.value();
            if (!value.startsWith(TEAM_TAG_PREFIX)) {
                continue;
            }
            // Text after the prefix is trimmed, so "team: red " names red and "team:   " counts as
            // blank.
            String teamValue = value.substring(TEAM_TAG_PREFIX.length()).trim();
            if (teamValue.isEmpty()) {
                return TeamRestriction.invalid("blank actor team tag " + value);
            }
            TeamId teamId = TeamId.of(teamValue);
            if (!known.contains(teamId)) {
                return TeamRestriction.invalid("actor team tag references unavailable team " + teamId.value());
            }
            declared.add(teamId);
        }
        // Repeats of the same team collapse in the set, so only two or more different teams are
        // rejected.
        if (declared.size() > 1) {
            return TeamRestriction.invalid("actor declares multiple team:* tags");
        }
        return new TeamRestriction(true, declared.stream().findFirst(), "");
    }

    private record TeamRestriction(
        boolean valid,
        Optional<TeamId> teamId,
        String message
    ) {
        private static TeamRestriction invalid(String message) {
            return new TeamRestriction(false, Optional.empty(), message);
        }
    }
}
