/*
 * Checks a loaded configuration set against itself, the registered match modes and the running
 * server, and returns every problem as a message instead of stopping at the first. validate walks
 * the tables in a fixed order: arena spaces, arenas, teams and match modes, then each match
 * through validateMatch. All of these steps append to one shared error list. validateMatch adds
 * mode-specific rules after the reference checks and skips each rule whose needed arena or mode is
 * missing, so a dangling reference gives one message rather than a cascade or a
 * NullPointerException. An empty returned list means the set passed.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.arcade.DeployRotationTags;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CaptureMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorTeamAccessRules;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmMatchFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class ArcadeConfigValidator {
    private ArcadeConfigValidator() {
    }

    /**
     * Within each group, message order follows the iteration order of the copied maps, which
     * Map.copyOf leaves unspecified. The returned list is unmodifiable.
     */
    public static List<String> validate(ArcadeConfigSet configs, Set<MatchModeId> registeredModes, MinecraftServer server) {
        java.util.Objects.requireNonNull(configs, "configs");
        java.util.Objects.requireNonNull(registeredModes, "registeredModes");
        java.util.Objects.requireNonNull(server, "server");
        var errors = new ArrayList<String>();
        configs.arenaSpaces().values().forEach(space -> {
            // tryParse yields null for a malformed id, and getLevel yields null for a dimension
            // the server has not loaded; both cases give the same message.
            var levelId = ResourceLocation.tryParse(space.levelId());
            if (levelId == null || server.getLevel(ResourceKey.create(Registries.DIMENSION, levelId)) == null) {
                errors.add("arena space " + space.id().value() + " references unavailable level " + space.levelId());
            }
        });
        configs.arenas().values().forEach(arena -> {
            // Area ids must be unique per arena because ArenaConfig.area returns only the first
            // match. Each repeat after the first adds one error, so three areas sharing an id give
            // two messages.
            var areaIds = new HashSet<com.brabefen.taov.arcade.runtime.identity.ArenaAreaId>();
            arena.areas().forEach(area -> {
                if (!areaIds.add(area.areaId())) {
                    errors.add("arena " + arena.id().value() + " has duplicate area " + area.areaId().value());
                }
                DeployRotationTags.validationError(area.tags()).ifPresent(error ->
                        errors.add("arena " + arena.id().value() + " area " + area.areaId().value() + " " + error));
            });
        });
        configs.teams().values().forEach(team -> {
            // Role ids and blueprint entry ids are checked for uniqueness within one team only, so
            // the same id in two different teams passes.
            var roleIds = new HashSet<Object>();
            team.roles().forEach(role -> {
                if (!roleIds.add(role.roleId())) {
                    errors.add("team " + team.id().value() + " has duplicate role " + role.roleId().value());
                }
            });
            var blueprintEntries = new HashSet<Object>();
            team.blueprints().forEach(blueprint -> {
                if (!blueprintEntries.add(blueprint.blueprintEntryId())) {
                    errors.add("team " + team.id().value() + " has duplicate blueprint entry "
                            + blueprint.blueprintEntryId().value());
                }
                DeployRotationTags.validationError(blueprint.tags()).ifPresent(error ->
                        errors.add("team " + team.id().value() + " blueprint "
                                + blueprint.blueprintEntryId().value() + " " + error));
            });
        });
        configs.matchModes().forEach((id, mode) -> {
            if (!registeredModes.contains(mode.matchModeTypeId())) {
                errors.add("match mode config " + id.value() + " uses unregistered mode " + mode.matchModeTypeId().value());
            }
        });
        configs.matches().values().forEach(match -> validateMatch(configs, match, errors));
        return List.copyOf(errors);
    }

    /**
     * Arena and mode are looked up with get rather than the require methods, so a dangling
     * reference becomes a message instead of an exception.
     */
    private static void validateMatch(ArcadeConfigSet configs, MatchConfig match, List<String> errors) {
        var arena = configs.arenas().get(match.arenaConfigId());
        var mode = configs.matchModes().get(match.matchModeConfigId());
        if (arena == null) {
            errors.add("match " + match.id().value() + " references missing arena " + match.arenaConfigId().value());
        }
        if (mode == null) {
            errors.add("match " + match.id().value() + " references missing mode config " + match.matchModeConfigId().value());
        }
        var teamIds = new HashSet<com.brabefen.taov.arcade.runtime.identity.TeamId>();
        // Team ids must be unique within one match, and each binding's team config must exist; one
        // binding can produce both errors.
        match.teams().forEach(teamBinding -> {
            if (!teamIds.add(teamBinding.teamId())) {
                errors.add("match " + match.id().value() + " has duplicate team id " + teamBinding.teamId().value());
            }
            if (!configs.teams().containsKey(teamBinding.teamConfigId())) {
                errors.add("match " + match.id().value() + " references missing team config " + teamBinding.teamConfigId().value());
            }
        });
        // For the three team-bound modes, each bound team needs an area carrying both the
        // deploy-room tag and that team's tag, and an area carrying both the deploy-area tag and
        // that team's tag. Example: a match binding teams A and B, on an arena whose only deploy
        // room is tagged for A, gets exactly one deploy-room message, for team B.
        if (arena != null && mode != null && (mode.matchModeTypeId().equals(TdmMatchFactory.MODE_ID)
                || mode.matchModeTypeId().equals(CaptureMatchFactory.MODE_ID)
                || mode.matchModeTypeId().equals(FleetMatchFactory.MODE_ID))) {
            match.teams().forEach(teamBinding -> {
                var hasRoom = arena.areas().stream().anyMatch(area ->
                        area.hasTag(ArcadeMatchTags.DEPLOY_ROOM) && area.hasTag(ArcadeMatchTags.team(teamBinding.teamId())));
                var hasDeployArea = arena.areas().stream().anyMatch(area ->
                        area.hasTag(ArcadeMatchTags.DEPLOY_AREA) && area.hasTag(ArcadeMatchTags.team(teamBinding.teamId())));
                if (!hasRoom) {
                    errors.add(mode.matchModeTypeId().value() + " match " + match.id().value()
                            + " has no deploy room for team " + teamBinding.teamId().value());
                }
                if (!hasDeployArea) {
                    errors.add(mode.matchModeTypeId().value() + " match " + match.id().value()
                            + " has no deploy area for team " + teamBinding.teamId().value());
                }
            });
        }
        // Capture mode also needs at least one area tagged as a capture point, whatever that
        // area's other tags are.
        if (arena != null && mode != null && mode.matchModeTypeId().equals(CaptureMatchFactory.MODE_ID)) {
            var hasCapturePoint = arena.areas().stream().anyMatch(area -> area.hasTag(ArcadeMatchTags.CAPTURE_POINT));
            if (!hasCapturePoint) {
                errors.add("capture match " + match.id().value() + " has no capture point");
            }
        }
        // Needs no arena: every blueprint of every bound team is checked by ActorTeamAccessRules
        // against the set of team ids bound in this match. Unresolved team configs are skipped
        // because they were reported above. A team config bound twice is checked twice and can
        // repeat messages.
        if (mode != null && isTeamBoundBattleMode(mode.matchModeTypeId())) {
            var matchTeamIds = new HashSet<com.brabefen.taov.arcade.runtime.identity.TeamId>();
            match.teams().forEach(teamBinding -> matchTeamIds.add(teamBinding.teamId()));
            for (TeamBinding binding : match.teams()) {
                TeamConfig team = configs.teams().get(binding.teamConfigId());
                if (team == null) {
                    continue;
                }
                team.blueprints().forEach(blueprint -> ActorTeamAccessRules.validationError(
                                blueprint.tags(),
                                matchTeamIds
                        ).ifPresent(error ->
                                errors.add("match " + match.id().value()
                                        + " blueprint " + blueprint.blueprintEntryId().value()
                                        + " " + error)));
            }
        }
        // Fleet mode is dry-run through FleetMatchFactory.validateInstallConfig, using a
        // MatchInstallConfig built from the resolved match, mode, arena and teams and starting in
        // LOBBY.
        if (arena != null && mode != null && mode.matchModeTypeId().equals(FleetMatchFactory.MODE_ID)) {
            var resolvedTeams = new ArrayList<ResolvedTeamBinding>();
            for (TeamBinding binding : match.teams()) {
                TeamConfig team = configs.teams().get(binding.teamConfigId());
                if (team != null) {
                    resolvedTeams.add(new ResolvedTeamBinding(binding.teamId(), team));
                }
            }
            // Only dry-run the fleet install checks when every team config resolved
            if (resolvedTeams.size() == match.teams().size()) {
                try {
                    // No running match exists yet, so the match id is synthetic: the config id
                    // prefixed with validation-.
                    FleetMatchFactory.validateInstallConfig(new MatchInstallConfig(
                            com.brabefen.taov.arcade.runtime.identity.MatchId.of("validation-" + match.id().value()),
                            match,
                            mode,
                            arena,
                            resolvedTeams,
                            com.brabefen.taov.arcade.runtime.match.state.MatchPhase.LOBBY
                    ));
                } catch (RuntimeException exception) {
                    // Any runtime exception from the dry run, including a failing record
                    // constructor check, becomes one message with its text, and validation
                    // continues with the next match.
                    errors.add("fleet match " + match.id().value() + " is invalid: " + exception.getMessage());
                }
            }
        }
    }

    /**
     * Lists the same three modes that get the deploy checks above, so adding a team-bound mode
     * means updating both places.
     */
    private static boolean isTeamBoundBattleMode(MatchModeId modeId) {
        return modeId.equals(TdmMatchFactory.MODE_ID)
                || modeId.equals(CaptureMatchFactory.MODE_ID)
                || modeId.equals(FleetMatchFactory.MODE_ID);
    }
}
