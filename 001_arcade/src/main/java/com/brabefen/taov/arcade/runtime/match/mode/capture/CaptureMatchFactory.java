/*
 * Builds a ready-to-run capture match from a match install config: mode settings are read from the
 * mode's JSON block, then teams, arena areas, capture points and per-team actor quota limits are
 * written into one shared CaptureModeState. The create method runs this in a fixed order, because
 * each install step mutates that mode state before it is wrapped in a MatchState and handed to
 * CaptureMatchLogic. Malformed setups fail early with IllegalArgumentException: a team count other
 * than two, a non-box capture point, no capture points at all, or conflicting quota limits.
 * Numeric settings fall back to defaults when absent and are either replaced or clamped when out
 * of range.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.arcade.MatchDefinition;
import com.brabefen.taov.arcade.runtime.arcade.PlacementPurpose;
import com.brabefen.taov.arcade.runtime.config.ArenaAreaConfig;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.config.BlueprintConfig;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.config.LoadoutSlotConfig;
import com.brabefen.taov.arcade.runtime.config.MatchInstallConfig;
import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.config.ResolvedTeamBinding;
import com.brabefen.taov.arcade.runtime.config.RoleConfig;
import com.brabefen.taov.arcade.runtime.config.TeamConfig;
import com.brabefen.taov.arcade.runtime.identity.ArenaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorQuotaType;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorQuotaProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorQuotaStateModule;
import com.brabefen.taov.arcade.runtime.match.state.ActorStates;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.ArenaState;
import com.brabefen.taov.arcade.runtime.match.state.CoreMatchState;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerStates;
import com.brabefen.taov.arcade.runtime.match.state.TeamState;
import com.brabefen.taov.arcade.runtime.match.state.TeamStates;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;
import com.brabefen.taov.arcade.runtime.view.MatchViewer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Match definition registered under the "capture" mode id; it supplies the runtime factory and the
 * shared viewer singleton.
 */
public final class CaptureMatchFactory implements MatchDefinition<CaptureModeState> {
    public static final MatchModeId MODE_ID = MatchModeId.of("capture");

    @Override
    public MatchModeId modeId() {
        return MODE_ID;
    }

    @Override
    public MatchRuntime<CaptureModeState> create(MatchInstallConfig config, ArcadeGameServices services) {
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(services, "services");
        // A null JSON block is tolerated: every reader helper below checks for null and returns
        // its default.
        JsonObject modeConfig = config.matchModeConfig().config();
        // The mode state is built before teams and areas because createTeams, installCapturePoints
        // and installActorQuotaLimits all register data into it.
        CaptureModeState mode = new CaptureModeState(
            this.scoreLimit(modeConfig),
            this.endingDurationTicks(modeConfig),
            this.unoccupiedActorCleanupTicks(modeConfig),
            this.actorExplodeDamageMassRatio(modeConfig),
            this.wreckCleanupTickMultiplier(modeConfig),
            this.destroyedActorCleanupDelayTicks(modeConfig),
            this.playerKillScore(modeConfig),
            this.destroyScoreMultiplier(modeConfig),
            this.redeployPenaltyScore(modeConfig),
            this.mixedHitScoreMultiplier(modeConfig),
            this.friendlyFirePenaltyMultiplier(modeConfig),
            this.mixedDestroyCreditMultiplier(modeConfig),
            this.actionAreaGraceTicks(modeConfig),
            this.destroyedActorExplosionPower(modeConfig),
            this.initialMassWarmupTicks(modeConfig),
            this.matchDurationTicks(modeConfig),
            this.captureDurationTicks(modeConfig),
            this.captureScoreIntervalTicks(modeConfig),
            this.captureScorePerInterval(modeConfig),
            this.playerCaptureScoreIntervalTicks(modeConfig),
            this.playerCaptureScorePerInterval(modeConfig),
            this.playerDefenseScoreIntervalTicks(modeConfig),
            this.playerDefenseScorePerInterval(modeConfig),
            this.maxCapturePlayers(modeConfig)
        );
        // This flag is set after construction rather than passed in; it is false unless the JSON
        // holds a true primitive.
        mode.lockDeploymentTeamActors(this.lockDeploymentTeamActors(modeConfig));
        // The action main area is assigned only for box geometry; for any other shape the mode
        // state keeps whatever value it starts with.
        if (config.arena().mainArea() instanceof BoxAreaGeometry box) {
            mode.actionMainArea(box);
        }
        TeamStates teams = this.createTeams(config, mode);
        // The check runs after createTeams has already called ensureTeam for every team, so a
        // three-team config fails here, and its partly filled mode state is discarded along with
        // the exception.
        if (teams.teams().size() != 2) {
            throw new IllegalArgumentException("capture mode currently requires exactly two teams");
        }
        ArenaState arena = this.createArena(config.arena(), services);
        // Capture points are read from the arena config, not from the built ArenaState, so this
        // step does not depend on placement resolution succeeding.
        this.installCapturePoints(config.arena(), mode);
        this.installActorQuotaLimits(config, mode);
        // The core state starts at tick 0 and uses the config's initial phase; players and actors
        // start empty.
        MatchState<CaptureModeState> state = new MatchState<>(
            new CoreMatchState(config.matchId(), config.arena().levelId(), 0L, config.initialPhase()),
            arena,
            teams,
            new PlayerStates(),
            new ActorStates(),
            mode
        );
        // The claim timeout goes to the logic object rather than the mode state; it defaults to
        // 100 ticks and is never below 0.
        return new MatchRuntime<>(state, new CaptureMatchLogic(services, this.deploymentClaimTimeoutTicks(modeConfig)));
    }

    @Override
    public MatchViewer<CaptureModeState> viewer() {
        return CaptureMatchViewer.INSTANCE;
    }

    /**
     * Mirrors every configured area, whether or not it is tagged, into runtime state, with poses
     * resolved through the game's placement service.
     */
    private ArenaState createArena(ArenaConfig config, ArcadeGameServices services) {
        ArenaState state = new ArenaState(ArenaId.of(config.id().value()));
        for (ArenaAreaConfig area : config.areas()) {
            Optional<WorldPose> deployPose = services.arenaPlacement().resolvePose(config, area, PlacementPurpose.DEPLOY);
            // When no teleport pose resolves, the deploy pose is reused, so an area with only a
            // deploy pose still has a teleport target; both may still be empty.
            Optional<WorldPose> teleportTarget = services.arenaPlacement().resolvePose(config, area, PlacementPurpose.TELEPORT)
                .or(() -> deployPose);
            // Optional.of requires area() to be non-null; a null geometry would throw
            // NullPointerException here.
            state.addArea(new ArenaAreaState(
                area.areaId(),
                area.tags(),
                Optional.of(area.area()),
                deployPose,
                teleportTarget
            ));
        }
        return state;
    }

    /**
     * Turns each resolved team binding into a TeamState, keeping config order through linked
     * collections.
     */
    private TeamStates createTeams(MatchInstallConfig config, CaptureModeState mode) {
        TeamStates states = new TeamStates();
        for (ResolvedTeamBinding binding : config.teams()) {
            TeamConfig team = binding.teamConfig();
            // The copied tag set always gains the team's own match tag, so team lookups by tag
            // work even if the config lists none.
            Set<ArcadeTag> tags = new LinkedHashSet<>(team.tags());
            tags.add(ArcadeMatchTags.team(binding.teamId()));
            Set<RoleId> roles = new LinkedHashSet<>();
            Map<RoleId, String> roleDisplayNames = new LinkedHashMap<>();
            Map<RoleId, List<LoadoutSlotConfig>> roleLoadouts = new LinkedHashMap<>();
            // Roles use put, so if two roles share an id, the later one's display name and loadout
            // win.
            for (RoleConfig role : team.roles()) {
                roles.add(role.roleId());
                roleDisplayNames.put(role.roleId(), role.displayName());
                roleLoadouts.put(role.roleId(), role.loadout());
            }
            Set<BlueprintId> blueprints = new LinkedHashSet<>();
            Map<BlueprintId, Set<ArcadeTag>> blueprintTags = new LinkedHashMap<>();
            Map<BlueprintId, Map<ArcadeTag, JsonObject>> blueprintTagParams = new LinkedHashMap<>();
            Map<BlueprintId, String> blueprintDisplayNames = new LinkedHashMap<>();
            Map<BlueprintEntryId, BlueprintConfig> blueprintEntries = new LinkedHashMap<>();
            // Blueprints are keyed two ways: by blueprint id, where the first occurrence fixes
            // tags, params and display name through putIfAbsent, and by entry id, where a later
            // entry with the same id replaces the earlier.
            for (BlueprintConfig blueprint : team.blueprints()) {
                blueprints.add(blueprint.blueprintId());
                blueprintTags.putIfAbsent(blueprint.blueprintId(), blueprint.tags());
                blueprintTagParams.putIfAbsent(blueprint.blueprintId(), blueprint.tagParams());
                blueprintDisplayNames.putIfAbsent(blueprint.blueprintId(), blueprint.displayName());
                blueprintEntries.put(blueprint.blueprintEntryId(), blueprint);
            }
            states.addTeam(new TeamState(
                binding.teamId(),
                team.displayName(),
                tags,
                roles,
                roleDisplayNames,
                roleLoadouts,
                blueprints,
                blueprintTags,
                blueprintTagParams,
                blueprintDisplayNames,
                blueprintEntries
            ));
            // Registers the team in mode-specific state so scoring and quotas have a slot for it.
            mode.ensureTeam(binding.teamId());
        }
        return states;
    }

    /**
     * Only areas tagged as capture points become points, and each must be a box so containment
     * checks use box geometry.
     */
    private void installCapturePoints(ArenaConfig arena, CaptureModeState mode) {
        CapturePointStateModule points = mode.requireModule(CapturePointStateModule.class);
        LinkedHashSet<String> usedLabels = new LinkedHashSet<>();
        for (ArenaAreaConfig area : arena.areas()) {
            if (!area.hasTag(ArcadeMatchTags.CAPTURE_POINT)) {
                continue;
            }
            if (area.area() instanceof BoxAreaGeometry box) {
                // The label is added to usedLabels right away so the next point cannot receive the
                // same one.
                String label = this.captureLabel(area.areaId().value(), usedLabels);
                usedLabels.add(label);
                points.addPoint(new CapturePointState(area.areaId(), label, box));
                continue;
            }
            throw new IllegalArgumentException("capture point " + area.areaId().value() + " must be a box area");
        }
        // Untagged arenas are rejected here instead of producing a match with nothing to capture.
        if (points.points().isEmpty()) {
            throw new IllegalArgumentException("capture mode requires at least one capture point");
        }
    }

    /**
     * Reads actor quota limits from blueprint tags per team and stores them in the quota module.
     */
    private void installActorQuotaLimits(MatchInstallConfig config, CaptureModeState mode) {
        ActorQuotaStateModule quotas = mode.requireModule(ActorQuotaStateModule.class);
        ActorQuotaProcessor<CaptureModeState> parser = new ActorQuotaProcessor<>(0L);
        for (ResolvedTeamBinding binding : config.teams()) {
            // The map of seen limits is reset per team, so two teams may set different limits for
            // the same quota type.
            LinkedHashMap<ActorQuotaType, Integer> seen = new LinkedHashMap<>();
            for (BlueprintConfig blueprint : binding.teamConfig().blueprints()) {
                Optional<ActorQuotaType> type = parser.quotaType(blueprint.tags(), blueprint.tagParams());
                if (type.isEmpty()) {
                    continue;
                }
                // orElseThrow assumes that any blueprint with a quota type also carries
                // ACTOR_QUOTA params; otherwise NoSuchElementException escapes.
                JsonObject params = blueprint.tagParams(ArcadeMatchTags.ACTOR_QUOTA).orElseThrow();
                int limit = parser.quotaLimit(params);
                Integer previous = seen.putIfAbsent(type.orElseThrow(), limit);
                // previous is unboxed for the comparison, so the limits are compared by value;
                // repeating the same limit on several blueprints is allowed and just re-applies
                // it.
                if (previous != null && previous != limit) {
                    throw new IllegalArgumentException("team " + binding.teamId().value()
                        + " has inconsistent actor quota limit for " + type.orElseThrow().value());
                }
                quotas.limit(binding.teamId(), type.orElseThrow(), limit);
            }
        }
    }

    // Prefers a single-letter suffix after the last ':', then the first free letter A-Z, then P1, P2, ...
    private String captureLabel(String areaId, Set<String> usedLabels) {
        // A null id is treated as empty and falls through to the letter scan.
        String suffix = areaId == null ? "" : areaId.trim();
        int colon = suffix.lastIndexOf(':');
        // A trailing colon, as in "x:", leaves the suffix unchanged ("x:"), so it is too long to
        // become a candidate.
        if (colon >= 0 && colon + 1 < suffix.length()) {
            suffix = suffix.substring(colon + 1);
        }
        // Example: "arena:b" yields "B"; "north" has a five-letter suffix, so it yields no
        // candidate and falls through to the scan.
        String candidate = suffix.length() == 1 ? suffix.toUpperCase(Locale.ROOT) : "";
        if (!candidate.isBlank() && !usedLabels.contains(candidate)) {
            return candidate;
        }
        // If "B" is already used, the scan returns the first free letter, such as "A".
        for (char c = 'A'; c <= 'Z'; c++) {
            candidate = Character.toString(c);
            if (!usedLabels.contains(candidate)) {
                return candidate;
            }
        }
        // Only reached once all 26 letters are taken; numbering restarts at 1 and skips used
        // labels, so the next ones are P1, P2, and so on.
        int index = 1;
        do {
            candidate = "P" + index++;
        } while (usedLabels.contains(candidate));
        return candidate;
    }

    /**
     * Non-positive, NaN or infinite values fall back to 10.0, so the score limit is always a
     * positive finite number.
     */
    private double scoreLimit(JsonObject config) {
        return this.positiveDouble(config, "scoreLimit", 10.0D);
    }

    private long endingDurationTicks(JsonObject config) {
        // Unlike the double readers, long readers clamp instead of falling back: -5 becomes 0,
        // while an absent key gives the default.
        return this.longValue(config, "endingDurationTicks", CaptureModeState.DEFAULT_ENDING_DURATION_TICKS, 0L);
    }

    private long unoccupiedActorCleanupTicks(JsonObject config) {
        // The minimum is 1, so a configured 0 becomes 1 tick rather than disabling cleanup.
        return this.longValue(config, "unoccupiedActorCleanupTicks", CaptureModeState.DEFAULT_UNOCCUPIED_ACTOR_CLEANUP_TICKS, 1L);
    }

    /**
     * The fallback chains through wreckDamageMassRatio: with only "wreckDamageMassRatio": 2.0 set,
     * this returns 2.0; with neither key set, it returns the wreck default.
     */
    private double actorExplodeDamageMassRatio(JsonObject config) {
        return this.positiveDouble(config, "actorExplodeDamageMassRatio", this.wreckDamageMassRatio(config));
    }

    private double wreckDamageMassRatio(JsonObject config) {
        return this.positiveDouble(config, "wreckDamageMassRatio", CaptureModeState.DEFAULT_WRECK_DAMAGE_MASS_RATIO);
    }

    private double wreckCleanupTickMultiplier(JsonObject config) {
        // The default is about 0.333 (1 / 3).
        return this.positiveDouble(config, "wreckCleanupTickMultiplier", CaptureModeState.DEFAULT_WRECK_CLEANUP_TICK_MULTIPLIER);
    }

    private long destroyedActorCleanupDelayTicks(JsonObject config) {
        return this.longValue(config, "destroyedActorCleanupDelayTicks", CaptureModeState.DEFAULT_DESTROYED_ACTOR_CLEANUP_DELAY_TICKS, 0L);
    }

    private double playerKillScore(JsonObject config) {
        return this.positiveDouble(config, "playerKillScore", CaptureModeState.DEFAULT_PLAYER_KILL_SCORE);
    }

    private double destroyScoreMultiplier(JsonObject config) {
        return this.positiveDouble(config, "destroyScoreMultiplier", CaptureModeState.DEFAULT_DESTROY_SCORE_MULTIPLIER);
    }

    private double redeployPenaltyScore(JsonObject config) {
        return this.positiveDouble(config, "redeployPenaltyScore", CaptureModeState.DEFAULT_REDEPLOY_PENALTY_SCORE);
    }

    private double mixedHitScoreMultiplier(JsonObject config) {
        return this.nonNegativeDouble(config, "mixedHitScoreMultiplier", CaptureModeState.DEFAULT_MIXED_HIT_SCORE_MULTIPLIER);
    }

    private double friendlyFirePenaltyMultiplier(JsonObject config) {
        return this.nonNegativeDouble(config, "friendlyFirePenaltyMultiplier", CaptureModeState.DEFAULT_FRIENDLY_FIRE_PENALTY_MULTIPLIER);
    }

    private double mixedDestroyCreditMultiplier(JsonObject config) {
        return this.nonNegativeDouble(config, "mixedDestroyCreditMultiplier", CaptureModeState.DEFAULT_MIXED_DESTROY_CREDIT_MULTIPLIER);
    }

    private int actionAreaGraceTicks(JsonObject config) {
        return this.intValue(config, "actionAreaGraceTicks", CaptureModeState.DEFAULT_ACTION_AREA_GRACE_TICKS, 0);
    }

    private double destroyedActorExplosionPower(JsonObject config) {
        return this.positiveDouble(config, "destroyedActorExplosionPower", CaptureModeState.DEFAULT_DESTROYED_ACTOR_EXPLOSION_POWER);
    }

    private long initialMassWarmupTicks(JsonObject config) {
        return this.longValue(config, "initialMassWarmupTicks", CaptureModeState.DEFAULT_INITIAL_MASS_WARMUP_TICKS, 0L);
    }

    private long matchDurationTicks(JsonObject config) {
        return this.longValue(config, "matchDurationTicks", CaptureModeState.DEFAULT_MATCH_DURATION_TICKS, 0L);
    }

    private long captureDurationTicks(JsonObject config) {
        // Clamped to at least 1 tick; the score and player interval readers below use the same
        // minimum of 1.
        return this.longValue(config, "captureDurationTicks", CaptureModeState.DEFAULT_CAPTURE_DURATION_TICKS, 1L);
    }

    private long captureScoreIntervalTicks(JsonObject config) {
        return this.longValue(config, "captureScoreIntervalTicks", CaptureModeState.DEFAULT_CAPTURE_SCORE_INTERVAL_TICKS, 1L);
    }

    private double captureScorePerInterval(JsonObject config) {
        return this.positiveDouble(config, "captureScorePerInterval", CaptureModeState.DEFAULT_CAPTURE_SCORE_PER_INTERVAL);
    }

    private long playerCaptureScoreIntervalTicks(JsonObject config) {
        return this.longValue(config, "playerCaptureScoreIntervalTicks", CaptureModeState.DEFAULT_PLAYER_CAPTURE_SCORE_INTERVAL_TICKS, 1L);
    }

    private double playerCaptureScorePerInterval(JsonObject config) {
        return this.positiveDouble(config, "playerCaptureScorePerInterval", CaptureModeState.DEFAULT_PLAYER_CAPTURE_SCORE_PER_INTERVAL);
    }

    private long playerDefenseScoreIntervalTicks(JsonObject config) {
        return this.longValue(config, "playerDefenseScoreIntervalTicks", CaptureModeState.DEFAULT_PLAYER_DEFENSE_SCORE_INTERVAL_TICKS, 1L);
    }

    private double playerDefenseScorePerInterval(JsonObject config) {
        return this.positiveDouble(config, "playerDefenseScorePerInterval", CaptureModeState.DEFAULT_PLAYER_DEFENSE_SCORE_PER_INTERVAL);
    }

    private int maxCapturePlayers(JsonObject config) {
        // Clamped to at least one player; a configured 0 or a negative number becomes 1.
        return this.intValue(config, "maxCapturePlayers", CaptureModeState.DEFAULT_MAX_CAPTURE_PLAYERS, 1);
    }

    private long deploymentClaimTimeoutTicks(JsonObject config) {
        return this.longValue(config, "deploymentClaimTimeoutTicks", 100L, 0L);
    }

    /**
     * Invalid values are replaced by the fallback, not clamped: 0, -3, NaN and infinity all return
     * the fallback.
     */
    private double positiveDouble(JsonObject config, String name, double fallback) {
        if (config == null || !config.has(name) || !config.get(name).isJsonPrimitive()) {
            return fallback;
        }
        double value = config.get(name).getAsDouble();
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * Same as positiveDouble except that 0.0 is accepted, so those multipliers can be switched
     * off.
     */
    private double nonNegativeDouble(JsonObject config, String name, double fallback) {
        if (config == null || !config.has(name) || !config.get(name).isJsonPrimitive()) {
            return fallback;
        }
        double value = config.get(name).getAsDouble();
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    /**
     * Missing keys and non-primitive values such as objects, arrays or JSON null give the
     * fallback.
     */
    private long longValue(JsonObject config, String name, long fallback, long minimum) {
        if (config == null || !config.has(name) || !config.get(name).isJsonPrimitive()) {
            return fallback;
        }
        // A primitive that Gson cannot read as a long, such as a non-numeric string, throws from
        // the conversion instead of falling back.
        return Math.max(minimum, config.get(name).getAsLong());
    }

    /**
     * Same rules as longValue but for int settings; values beyond int range are not handled here.
     */
    private int intValue(JsonObject config, String name, int fallback, int minimum) {
        if (config == null || !config.has(name) || !config.get(name).isJsonPrimitive()) {
            return fallback;
        }
        return Math.max(minimum, config.get(name).getAsInt());
    }

    /**
     * Defaults to false when the block or key is missing, or when the value is not a primitive.
     */
    private boolean lockDeploymentTeamActors(JsonObject config) {
        return config != null
            && config.has("lockDeploymentTeamActors")
            && config.get("lockDeploymentTeamActors").isJsonPrimitive()
            && config.get("lockDeploymentTeamActors").getAsBoolean();
    }

}
