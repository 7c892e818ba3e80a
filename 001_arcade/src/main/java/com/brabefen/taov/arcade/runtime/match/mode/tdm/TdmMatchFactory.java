/*
 * Builds a team-deathmatch match runtime from an install config. create reads the mode's tuning
 * values from one JsonObject through small parsers, each of which falls back to a default when the
 * key is missing or the value is rejected. It then builds the TdmModeState, the arena areas and
 * the team states, and wraps them in a MatchRuntime driven by TdmMatchLogic. The mode state must
 * exist before the teams are built, because createTeams registers every team id on it.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * MatchDefinition for the "tdm" mode: create produces a fresh runtime on each call, while modeId
 * and viewer return shared constants.
 */
public final class TdmMatchFactory implements MatchDefinition<TdmModeState> {
    public static final MatchModeId MODE_ID = MatchModeId.of("tdm");

    @Override
    public MatchModeId modeId() {
        return MODE_ID;
    }

    @Override
    public MatchRuntime<TdmModeState> create(MatchInstallConfig config, ArcadeGameServices services) {
        // Both arguments are dereferenced straight away, so a null fails here with the parameter
        // name as its message rather than deeper inside a parser.
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(services, "services");

        // Every parser reads the same mode JsonObject, which may be null. A JSON primitive that
        // isn't numeric, such as the string "abc", makes Gson's getAsDouble or getAsLong throw
        // rather than take the default.
        double scoreLimit = scoreLimit(config.matchModeConfig().config());
        long endingDurationTicks = endingDurationTicks(config.matchModeConfig().config());
        long unoccupiedActorCleanupTicks = unoccupiedActorCleanupTicks(config.matchModeConfig().config());
        double actorExplodeDamageMassRatio = actorExplodeDamageMassRatio(config.matchModeConfig().config());
        double wreckCleanupTickMultiplier = wreckCleanupTickMultiplier(config.matchModeConfig().config());
        long destroyedActorCleanupDelayTicks = destroyedActorCleanupDelayTicks(config.matchModeConfig().config());
        double playerKillScore = playerKillScore(config.matchModeConfig().config());
        double destroyScoreMultiplier = destroyScoreMultiplier(config.matchModeConfig().config());
        double redeployPenaltyScore = redeployPenaltyScore(config.matchModeConfig().config());
        double mixedHitScoreMultiplier = mixedHitScoreMultiplier(config.matchModeConfig().config());
        double friendlyFirePenaltyMultiplier = friendlyFirePenaltyMultiplier(config.matchModeConfig().config());
        double mixedDestroyCreditMultiplier = mixedDestroyCreditMultiplier(config.matchModeConfig().config());
        int actionAreaGraceTicks = actionAreaGraceTicks(config.matchModeConfig().config());
        double destroyedActorExplosionPower = destroyedActorExplosionPower(config.matchModeConfig().config());
        long initialMassWarmupTicks = initialMassWarmupTicks(config.matchModeConfig().config());
        // The constructor takes fifteen positional values, many of them doubles, so swapping two
        // of them still compiles. The argument order must track TdmModeState's parameter list
        // exactly.
        TdmModeState mode = new TdmModeState(scoreLimit, endingDurationTicks, unoccupiedActorCleanupTicks, actorExplodeDamageMassRatio, wreckCleanupTickMultiplier, destroyedActorCleanupDelayTicks, playerKillScore, destroyScoreMultiplier, redeployPenaltyScore, mixedHitScoreMultiplier, friendlyFirePenaltyMultiplier, mixedDestroyCreditMultiplier, actionAreaGraceTicks, destroyedActorExplosionPower, initialMassWarmupTicks);
        // Defaults to false; only an explicit true value turns the lock on.
        mode.lockDeploymentTeamActors(lockDeploymentTeamActors(config.matchModeConfig().config()));
        // Only a box-shaped main area is handed to the mode. Any other geometry leaves the action
        // main area unset.
        if (config.arena().mainArea() instanceof BoxAreaGeometry box) {
            mode.actionMainArea(box);
        }
        // Runs after the mode is built so that each team's ensureTeam call lands on this mode
        // instance.
        TeamStates teams = createTeams(config, mode);

        MatchState<TdmModeState> state = new MatchState<>(
                new CoreMatchState(config.matchId(), config.arena().levelId(), 0L, config.initialPhase()),
                createArena(config.arena(), services),
                teams,
                new PlayerStates(),
                new ActorStates(),
                mode
        );
        // The logic receives the same services used to resolve arena poses.
        return new MatchRuntime<>(state, new TdmMatchLogic(services));
    }

    @Override
    public MatchViewer<TdmModeState> viewer() {
        return TdmMatchViewer.INSTANCE;
    }

    /**
     * Creates one ArenaAreaState per configured area, in config order. The ArenaId is rebuilt from
     * the config id's value.
     */
    private ArenaState createArena(ArenaConfig config, ArcadeGameServices services) {
        ArenaState state = new ArenaState(ArenaId.of(config.id().value()));
        for (ArenaAreaConfig area : config.areas()) {
            Optional<WorldPose> deployPose = services.arenaPlacement().resolvePose(config, area, PlacementPurpose.DEPLOY);
            // When no teleport pose resolves, the deploy pose is reused. If neither resolves, both
            // stay empty.
            Optional<WorldPose> teleportTarget = services.arenaPlacement()
                    .resolvePose(config, area, PlacementPurpose.TELEPORT)
                    .or(() -> deployPose);
            state.addArea(new ArenaAreaState(area.areaId(), area.tags(), Optional.of(area.area()), deployPose, teleportTarget));
        }
        return state;
    }

    private TeamStates createTeams(MatchInstallConfig config, TdmModeState mode) {
        TeamStates states = new TeamStates();
        for (ResolvedTeamBinding binding : config.teams()) {
            TeamConfig team = binding.teamConfig();
            // Copies the configured tags so that adding the TDM team tag does not touch the
            // config's set. LinkedHashSet keeps their original order.
            Set<ArcadeTag> tags = new LinkedHashSet<>(team.tags());
            tags.add(TdmTags.team(binding.teamId()));
            Set<RoleId> roles = new LinkedHashSet<>();
            Map<RoleId, String> roleDisplayNames = new LinkedHashMap<>();
            Map<RoleId, List<LoadoutSlotConfig>> roleLoadouts = new LinkedHashMap<>();
            // A duplicated role id keeps its first position in the set, but the later role's
            // display name and loadout overwrite the earlier ones in the maps.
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
            // Several entries may share one blueprint id. The per-blueprint tags, params and name
            // come from the first such entry, because putIfAbsent skips the rest, while every
            // entry is kept under its own entry id. Example: entries A1 and A2, both of blueprint
            // A, give blueprints {A}, tags taken from A1 and entries {A1, A2}.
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
            // Registers the team id on the mode state after its TeamState is added.
            mode.ensureTeam(binding.teamId());
        }
        return states;
    }

    /**
     * Any non-finite or non-positive value falls back to 10. For example, 25 stays 25, while 0, -5
     * and NaN all become 10.
     */
    private double scoreLimit(JsonObject config) {
        if (config != null && config.has("scoreLimit") && config.get("scoreLimit").isJsonPrimitive()) {
            double value = config.get("scoreLimit").getAsDouble();
            return Double.isFinite(value) && value > 0.0D ? value : 10.0D;
        }
        return 10.0D;
    }

    /**
     * Negative values clamp to 0, so -20 becomes 0. A missing key uses the mode's default.
     */
    private long endingDurationTicks(JsonObject config) {
        if (config != null && config.has("endingDurationTicks") && config.get("endingDurationTicks").isJsonPrimitive()) {
            return Math.max(0L, config.get("endingDurationTicks").getAsLong());
        }
        return TdmModeState.DEFAULT_ENDING_DURATION_TICKS;
    }

    /**
     * The floor here is 1, not 0, so 0 or -3 both become 1.
     */
    private long unoccupiedActorCleanupTicks(JsonObject config) {
        if (config != null
                && config.has("unoccupiedActorCleanupTicks")
                && config.get("unoccupiedActorCleanupTicks").isJsonPrimitive()) {
            return Math.max(1L, config.get("unoccupiedActorCleanupTicks").getAsLong());
        }
        return TdmModeState.DEFAULT_UNOCCUPIED_ACTOR_CLEANUP_TICKS;
    }


    /**
     * Fallback is chained. If actorExplodeDamageMassRatio is absent or invalid, the value of
     * wreckDamageMassRatio is used, and only if that is also absent or invalid does the mode
     * default apply. For example, with only wreckDamageMassRatio set to 0.5, this returns 0.5.
     */
    private double actorExplodeDamageMassRatio(JsonObject config) {
        return positiveDouble(config, "actorExplodeDamageMassRatio", wreckDamageMassRatio(config));
    }

    private double wreckDamageMassRatio(JsonObject config) {
        return positiveDouble(config, "wreckDamageMassRatio", TdmModeState.DEFAULT_WRECK_DAMAGE_MASS_RATIO);
    }

    /**
     * Follows the same accept rule as positiveDouble: finite and strictly above zero.
     */
    private double wreckCleanupTickMultiplier(JsonObject config) {
        if (config != null
                && config.has("wreckCleanupTickMultiplier")
                && config.get("wreckCleanupTickMultiplier").isJsonPrimitive()) {
            double value = config.get("wreckCleanupTickMultiplier").getAsDouble();
            return Double.isFinite(value) && value > 0.0D ? value : TdmModeState.DEFAULT_WRECK_CLEANUP_TICK_MULTIPLIER;
        }
        return TdmModeState.DEFAULT_WRECK_CLEANUP_TICK_MULTIPLIER;
    }

    /**
     * Zero is allowed, and negatives clamp up to it.
     */
    private long destroyedActorCleanupDelayTicks(JsonObject config) {
        if (config != null
                && config.has("destroyedActorCleanupDelayTicks")
                && config.get("destroyedActorCleanupDelayTicks").isJsonPrimitive()) {
            return Math.max(0L, config.get("destroyedActorCleanupDelayTicks").getAsLong());
        }
        return TdmModeState.DEFAULT_DESTROYED_ACTOR_CLEANUP_DELAY_TICKS;
    }

    private double playerKillScore(JsonObject config) {
        return positiveDouble(config, "playerKillScore", TdmModeState.DEFAULT_PLAYER_KILL_SCORE);
    }

    private double destroyScoreMultiplier(JsonObject config) {
        return positiveDouble(config, "destroyScoreMultiplier", TdmModeState.DEFAULT_DESTROY_SCORE_MULTIPLIER);
    }

    /**
     * Because this uses positiveDouble, a configured 0 is rejected and the default comes back; a
     * zero penalty cannot be set here.
     */
    private double redeployPenaltyScore(JsonObject config) {
        return positiveDouble(config, "redeployPenaltyScore", TdmModeState.DEFAULT_REDEPLOY_PENALTY_SCORE);
    }

    /**
     * Unlike the positive parsers, 0 is accepted and kept as 0.
     */
    private double mixedHitScoreMultiplier(JsonObject config) {
        return nonNegativeDouble(config, "mixedHitScoreMultiplier", TdmModeState.DEFAULT_MIXED_HIT_SCORE_MULTIPLIER);
    }

    private double friendlyFirePenaltyMultiplier(JsonObject config) {
        return nonNegativeDouble(config, "friendlyFirePenaltyMultiplier", TdmModeState.DEFAULT_FRIENDLY_FIRE_PENALTY_MULTIPLIER);
    }

    private double mixedDestroyCreditMultiplier(JsonObject config) {
        return nonNegativeDouble(config, "mixedDestroyCreditMultiplier", TdmModeState.DEFAULT_MIXED_DESTROY_CREDIT_MULTIPLIER);
    }

    /**
     * Read as an int; negative values clamp to 0.
     */
    private int actionAreaGraceTicks(JsonObject config) {
        if (config != null && config.has("actionAreaGraceTicks") && config.get("actionAreaGraceTicks").isJsonPrimitive()) {
            return Math.max(0, config.get("actionAreaGraceTicks").getAsInt());
        }
        return TdmModeState.DEFAULT_ACTION_AREA_GRACE_TICKS;
    }

    private double destroyedActorExplosionPower(JsonObject config) {
        return positiveDouble(config, "destroyedActorExplosionPower", TdmModeState.DEFAULT_DESTROYED_ACTOR_EXPLOSION_POWER);
    }

    /**
     * Negative values clamp to 0; a missing key uses the mode default.
     */
    private long initialMassWarmupTicks(JsonObject config) {
        if (config != null && config.has("initialMassWarmupTicks") && config.get("initialMassWarmupTicks").isJsonPrimitive()) {
            return Math.max(0L, config.get("initialMassWarmupTicks").getAsLong());
        }
        return TdmModeState.DEFAULT_INITIAL_MASS_WARMUP_TICKS;
    }

    /**
     * Returns the fallback for a null config, a missing key or a non-primitive value, and also for
     * NaN, infinities, zero and negatives. For example, -1.5 and 0.0 both give the fallback, while
     * 0.25 passes through.
     */
    private double positiveDouble(JsonObject config, String name, double fallback) {
        if (config == null || !config.has(name) || !config.get(name).isJsonPrimitive()) {
            return fallback;
        }
        double value = config.get(name).getAsDouble();
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * Same checks as positiveDouble, except that exactly 0.0 passes through.
     */
    private double nonNegativeDouble(JsonObject config, String name, double fallback) {
        if (config == null || !config.has(name) || !config.get(name).isJsonPrimitive()) {
            return fallback;
        }
        double value = config.get(name).getAsDouble();
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    /**
     * Gson's getAsBoolean also parses a string primitive, so "true" in any letter case counts as
     * true. A number such as 1 reads as false.
     */
    private boolean lockDeploymentTeamActors(JsonObject config) {
        return config != null && config.has("lockDeploymentTeamActors")
                && config.get("lockDeploymentTeamActors").isJsonPrimitive()
                && config.get("lockDeploymentTeamActors").getAsBoolean();
    }


}
