/*
 * Builds a fleet duel match from an install config. It first checks for exactly two teams, a
 * positive match duration and a valid list of initial deployments. It then reads tuning values
 * from the mode JSON, falling back to TDM defaults, and assembles mode state, team states, arena
 * areas and actor quota limits into a MatchState run by FleetMatchLogic. Deployment entries are
 * resolved by tag against each team's blueprints and the arena's areas, and every flag-tagged
 * blueprint must be deployed exactly once per team. The mode state must exist before teams are
 * registered in it and before quota limits are written into its module.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.ArenaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorQuotaType;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.common.processor.ActorQuotaProcessor;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorQuotaStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmModeState;
import com.brabefen.taov.arcade.runtime.match.state.ActorStates;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.ArenaState;
import com.brabefen.taov.arcade.runtime.match.state.CoreMatchState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerStates;
import com.brabefen.taov.arcade.runtime.match.state.TeamState;
import com.brabefen.taov.arcade.runtime.match.state.TeamStates;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;
import com.brabefen.taov.arcade.runtime.view.MatchViewer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Match definition registered under the "fleet_duel" mode id; it keeps no instance state beyond
 * the constant, so separate instances behave the same.
 */
public final class FleetMatchFactory implements MatchDefinition<FleetModeState> {
    public static final MatchModeId MODE_ID = MatchModeId.of("fleet_duel");

    @Override
    public MatchModeId modeId() {
        return MODE_ID;
    }

    @Override
    public MatchRuntime<FleetModeState> create(MatchInstallConfig config, ArcadeGameServices services) {
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(services, "services");
        // Validation resolves the deployments once and discards them, and the next statement
        // resolves them again to keep the list, so the same checks run twice on the same input.
        validateInstallConfig(config);
        JsonObject values = config.matchModeConfig().config();
        List<FleetInitialDeploymentPlan> initialDeployments = resolveInitialDeployments(config, values);
        // Values that are missing or not a JSON primitive take the TDM default. Longs and ints are
        // clamped up to their minimum, so an unoccupiedActorCleanupTicks of 0 becomes 1. The
        // double readers instead return the default for out-of-range input, so a playerKillScore
        // of 0 yields the default, not 0. Only matchDurationTicks has no default and throws when
        // absent.
        FleetModeState mode = new FleetModeState(
                longValue(values, "endingDurationTicks", TdmModeState.DEFAULT_ENDING_DURATION_TICKS, 0L),
                longValue(values, "unoccupiedActorCleanupTicks", TdmModeState.DEFAULT_UNOCCUPIED_ACTOR_CLEANUP_TICKS, 1L),
                positiveDouble(values, "actorExplodeDamageMassRatio", TdmModeState.DEFAULT_ACTOR_EXPLODE_DAMAGE_MASS_RATIO),
                positiveDouble(values, "wreckCleanupTickMultiplier", TdmModeState.DEFAULT_WRECK_CLEANUP_TICK_MULTIPLIER),
                longValue(values, "destroyedActorCleanupDelayTicks", TdmModeState.DEFAULT_DESTROYED_ACTOR_CLEANUP_DELAY_TICKS, 0L),
                positiveDouble(values, "playerKillScore", TdmModeState.DEFAULT_PLAYER_KILL_SCORE),
                positiveDouble(values, "destroyScoreMultiplier", TdmModeState.DEFAULT_DESTROY_SCORE_MULTIPLIER),
                positiveDouble(values, "redeployPenaltyScore", TdmModeState.DEFAULT_REDEPLOY_PENALTY_SCORE),
                nonNegativeDouble(values, "mixedHitScoreMultiplier", TdmModeState.DEFAULT_MIXED_HIT_SCORE_MULTIPLIER),
                nonNegativeDouble(values, "friendlyFirePenaltyMultiplier", TdmModeState.DEFAULT_FRIENDLY_FIRE_PENALTY_MULTIPLIER),
                nonNegativeDouble(values, "mixedDestroyCreditMultiplier", TdmModeState.DEFAULT_MIXED_DESTROY_CREDIT_MULTIPLIER),
                intValue(values, "actionAreaGraceTicks", TdmModeState.DEFAULT_ACTION_AREA_GRACE_TICKS, 0),
                positiveDouble(values, "destroyedActorExplosionPower", TdmModeState.DEFAULT_DESTROYED_ACTOR_EXPLOSION_POWER),
                longValue(values, "initialMassWarmupTicks", TdmModeState.DEFAULT_INITIAL_MASS_WARMUP_TICKS, 0L),
                requiredPositiveLong(values, "matchDurationTicks"),
                initialDeployments
        );
        // Only box geometry is handed to the mode as the action main area; any other geometry
        // leaves it unset here.
        if (config.arena().mainArea() instanceof BoxAreaGeometry box) {
            mode.actionMainArea(box);
        }
        // createTeams also calls ensureTeam on the mode for each team, and installActorQuotaLimits
        // needs the ActorQuotaStateModule held by the mode, so both run after the mode is
        // constructed.
        TeamStates teams = createTeams(config, mode);
        ArenaState arena = createArena(config.arena(), services);
        installActorQuotaLimits(config, mode);
        // The match starts at tick 0 in the LOBBY phase with no players and no actors.
        MatchState<FleetModeState> state = new MatchState<>(
                new CoreMatchState(config.matchId(), config.arena().levelId(), 0L, MatchPhase.LOBBY),
                arena,
                teams,
                new PlayerStates(),
                new ActorStates(),
                mode
        );
        return new MatchRuntime<>(state, new FleetMatchLogic(services));
    }

    @Override
    public MatchViewer<FleetModeState> viewer() {
        return FleetMatchViewer.INSTANCE;
    }

    /**
     * Throws IllegalArgumentException at the first problem found, so a config can be rejected
     * without building a match. For example, three bound teams fail before the JSON is read.
     */
    public static void validateInstallConfig(MatchInstallConfig config) {
        Objects.requireNonNull(config, "config");
        if (config.teams().size() != 2) {
            throw new IllegalArgumentException("fleet duel requires exactly two teams");
        }
        JsonObject values = config.matchModeConfig().config();
        requiredPositiveLong(values, "matchDurationTicks");
        // The deployment list is thrown away; the call runs only for the exceptions it may raise.
        new FleetMatchFactory().resolveInitialDeployments(config, values);
    }

    /**
     * Each configured area becomes an area state with its deploy pose and teleport pose from the
     * placement service. When no teleport pose resolves, the deploy pose is used, so an area with
     * only a deploy placement teleports to that spot. Both poses can still be empty.
     */
    private ArenaState createArena(ArenaConfig config, ArcadeGameServices services) {
        ArenaState state = new ArenaState(ArenaId.of(config.id().value()));
        for (ArenaAreaConfig area : config.areas()) {
            Optional<WorldPose> deployPose = services.arenaPlacement().resolvePose(config, area, PlacementPurpose.DEPLOY);
            Optional<WorldPose> teleportTarget = services.arenaPlacement().resolvePose(config, area, PlacementPurpose.TELEPORT)
                    .or(() -> deployPose);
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

    private TeamStates createTeams(MatchInstallConfig config, FleetModeState mode) {
        TeamStates states = new TeamStates();
        for (ResolvedTeamBinding binding : config.teams()) {
            TeamConfig team = binding.teamConfig();
            // Copies the configured tags and adds the team's own match tag, so the team is matched
            // by that tag even when its config omits it.
            Set<ArcadeTag> tags = new LinkedHashSet<>(team.tags());
            tags.add(ArcadeMatchTags.team(binding.teamId()));
            Set<RoleId> roles = new LinkedHashSet<>();
            Map<RoleId, String> roleDisplayNames = new LinkedHashMap<>();
            Map<RoleId, List<LoadoutSlotConfig>> roleLoadouts = new LinkedHashMap<>();
            // Roles are keyed by role id with put, so if two roles share an id the later one's
            // display name and loadout win.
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
            // Per-blueprint tags, params and display names use putIfAbsent, so the first entry
            // with a given blueprint id wins. The entries map is keyed by entry id and keeps every
            // distinct entry.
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
            // Registers the team with the mode state as well as the team list.
            mode.ensureTeam(binding.teamId());
        }
        return states;
    }

    private List<FleetInitialDeploymentPlan> resolveInitialDeployments(MatchInstallConfig install, JsonObject values) {
        // A null values object or a missing key gives null, and a present but empty array is
        // rejected alongside it, so at least one deployment is always required.
        JsonArray entries = values == null ? null : values.getAsJsonArray("initialDeployments");
        if (entries == null || entries.isEmpty()) {
            throw new IllegalArgumentException("fleet duel requires non-empty initialDeployments");
        }
        // Maps team id to binding so each entry's teamId can be looked up and unknown ids
        // rejected.
        Map<TeamId, ResolvedTeamBinding> teams = new LinkedHashMap<>();
        install.teams().forEach(teamBinding -> teams.put(teamBinding.teamId(), teamBinding));
        ArrayList<FleetInitialDeploymentPlan> plans = new ArrayList<>();
        Map<TeamId, Set<ArenaAreaId>> usedAreas = new LinkedHashMap<>();
        Map<TeamId, Set<BlueprintId>> flagBlueprints = new LinkedHashMap<>();
        Map<TeamId, Set<BlueprintId>> deployedFlagBlueprints = new LinkedHashMap<>();
        // Collects each team's flag-tagged blueprint ids before the entries are read. After the
        // loop they are compared against the flags actually deployed.
        for (ResolvedTeamBinding binding : install.teams()) {
            LinkedHashSet<BlueprintId> flags = new LinkedHashSet<>();
            for (BlueprintConfig blueprint : binding.teamConfig().blueprints()) {
                if (blueprint.tags().contains(FleetTags.FLAG)) {
                    flags.add(blueprint.blueprintId());
                }
            }
            flagBlueprints.put(binding.teamId(), flags);
        }
        // Used only in error messages. It advances after each accepted entry, and any bad entry
        // throws, so it always equals the array position.
        int index = 0;
        for (JsonElement element : entries) {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("initialDeployments[" + index + "] must be an object");
            }
            JsonObject entry = element.getAsJsonObject();
            TeamId teamId = TeamId.of(requiredString(entry, "teamId", index));
            ResolvedTeamBinding binding = teams.get(teamId);
            if (binding == null) {
                throw new IllegalArgumentException("initialDeployments[" + index + "] references unknown team " + teamId.value());
            }
            ArcadeTag blueprintTag = ArcadeTag.of(requiredString(entry, "blueprintTag", index));
            ArcadeTag areaTag = ArcadeTag.of(requiredString(entry, "areaTag", index));
            // The blueprint tag must match exactly one of the team's blueprints. The area tag,
            // together with the team tag, must match exactly one arena area.
            BlueprintConfig blueprint = requireSingleBlueprint(binding, blueprintTag, index);
            ArenaAreaConfig area = requireSingleArea(install.arena(), teamId, areaTag, index);
            // Areas are tracked per team, so one team listing two entries that resolve to the same
            // area is rejected.
            if (!usedAreas.computeIfAbsent(teamId, ignored -> new LinkedHashSet<>()).add(area.areaId())) {
                throw new IllegalArgumentException("initial deployment resolves area more than once for team "
                        + teamId.value() + ": " + area.areaId().value());
            }
            // Only flag blueprints are limited to one deployment here; a non-flag blueprint may
            // appear in several entries as long as their areas differ.
            if (blueprint.tags().contains(FleetTags.FLAG)
                    && !deployedFlagBlueprints.computeIfAbsent(teamId, ignored -> new LinkedHashSet<>()).add(blueprint.blueprintId())) {
                throw new IllegalArgumentException("fleet flag blueprints for team " + teamId.value()
                        + " must each appear exactly once in initialDeployments");
            }
            plans.add(new FleetInitialDeploymentPlan(
                    teamId,
                    blueprint.blueprintId(),
                    area.areaId(),
                    blueprint.tags(),
                    blueprint.tagParams()
            ));
            index++;
        }
        // Set equality catches flags that were never deployed. For example, a team with flags A
        // and B whose entries deploy only A compares {A,B} with {A} and throws. A team with no
        // flag blueprints passes the equality check with two empty sets, then fails the emptiness
        // check below.
        for (ResolvedTeamBinding binding : install.teams()) {
            TeamId teamId = binding.teamId();
            Set<BlueprintId> flags = flagBlueprints.getOrDefault(teamId, Set.of());
            Set<BlueprintId> deployedFlags = deployedFlagBlueprints.getOrDefault(teamId, Set.of());
            if (!flags.equals(deployedFlags)) {
                throw new IllegalArgumentException("fleet flag blueprints for team " + teamId.value()
                        + " must each appear exactly once in initialDeployments");
            }
            if (deployedFlags.isEmpty()) {
                throw new IllegalArgumentException("fleet duel requires at least one fleet:flag blueprint for team "
                        + teamId.value());
            }
        }
        // Returns an unmodifiable list in the order the entries appear in the JSON.
        return List.copyOf(plans);
    }

    /**
     * Filters the team's blueprints by tag and throws unless exactly one matches; the message
     * reports the count, such as 0 or 2.
     */
    private BlueprintConfig requireSingleBlueprint(ResolvedTeamBinding binding, ArcadeTag tag, int index) {
        List<BlueprintConfig> matches = binding.teamConfig().blueprints().stream()
                .filter(blueprint -> blueprint.tags().contains(tag))
                .toList();
        if (matches.size() != 1) {
            throw new IllegalArgumentException("initialDeployments[" + index + "] blueprint tag "
                    + tag.value() + " resolves " + matches.size() + " blueprints for team " + binding.teamId().value());
        }
        return matches.getFirst();
    }

    /**
     * An area must carry both the requested tag and the team's match tag, so two teams can reuse
     * one area tag for their own separate areas.
     */
    private ArenaAreaConfig requireSingleArea(ArenaConfig arena, TeamId teamId, ArcadeTag areaTag, int index) {
        ArcadeTag teamTag = ArcadeMatchTags.team(teamId);
        List<ArenaAreaConfig> matches = arena.areas().stream()
                .filter(candidate -> candidate.tags().contains(areaTag))
                .filter(candidate -> candidate.tags().contains(teamTag))
                .toList();
        if (matches.size() != 1) {
            throw new IllegalArgumentException("initialDeployments[" + index + "] area tag "
                    + areaTag.value() + " resolves " + matches.size() + " areas for team " + teamId.value());
        }
        ArenaAreaConfig area = matches.getFirst();
        // Even a unique match is rejected unless it has box geometry and the deploy area tag.
        if (!(area.area() instanceof BoxAreaGeometry) || !area.tags().contains(ArcadeMatchTags.DEPLOY_AREA)) {
            throw new IllegalArgumentException("initial deployment area " + area.areaId().value()
                    + " must be a static box deploy_area");
        }
        return area;
    }

    /**
     * For each team, reads an actor quota type and limit from each blueprint and records it in the
     * mode's quota module. The processor here is used only to parse tags and params.
     */
    private void installActorQuotaLimits(MatchInstallConfig config, FleetModeState mode) {
        ActorQuotaStateModule quotas = mode.requireModule(ActorQuotaStateModule.class);
        ActorQuotaProcessor<FleetModeState> parser = new ActorQuotaProcessor<>(0L);
        for (ResolvedTeamBinding binding : config.teams()) {
            LinkedHashMap<ActorQuotaType, Integer> seen = new LinkedHashMap<>();
            for (BlueprintConfig blueprint : binding.teamConfig().blueprints()) {
                Optional<ActorQuotaType> type = parser.quotaType(blueprint.tags(), blueprint.tagParams());
                if (type.isEmpty()) {
                    continue;
                }
                // A blueprint with a quota type is expected to carry params under the actor quota
                // tag; if none are present, orElseThrow throws NoSuchElementException.
                JsonObject params = blueprint.tagParams(ArcadeMatchTags.ACTOR_QUOTA).orElseThrow();
                int limit = parser.quotaLimit(params);
                // Blueprints sharing a quota type must agree on the limit. The Integer is unboxed
                // for the != comparison, so values compare numerically: limits 3 and 3 pass, while
                // 3 and 5 throw.
                Integer previous = seen.putIfAbsent(type.orElseThrow(), limit);
                if (previous != null && previous != limit) {
                    throw new IllegalArgumentException("team " + binding.teamId().value()
                            + " has inconsistent actor quota limit for " + type.orElseThrow().value());
                }
                // Runs again for each repeated type, but always with the same value, because a
                // different value has already thrown.
                quotas.limit(binding.teamId(), type.orElseThrow(), limit);
            }
        }
    }

    /**
     * The value must be a JSON primitive, so a number also passes and is read as its text form.
     * Surrounding whitespace is trimmed, and a value that is blank after trimming is rejected.
     */
    private static String requiredString(JsonObject object, String name, int index) {
        if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()) {
            throw new IllegalArgumentException("initialDeployments[" + index + "] requires " + name);
        }
        String value = object.get(name).getAsString().trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("initialDeployments[" + index + "] has blank " + name);
        }
        return value;
    }

    /**
     * Unlike the optional readers, a missing or non-primitive value throws rather than falling
     * back. Zero and negative values throw too, and a non-numeric string fails inside Gson's
     * getAsLong.
     */
    private static long requiredPositiveLong(JsonObject object, String name) {
        if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()) {
            throw new IllegalArgumentException("fleet duel requires positive " + name);
        }
        long value = object.get(name).getAsLong();
        if (value <= 0L) {
            throw new IllegalArgumentException("fleet duel requires positive " + name);
        }
        return value;
    }

    /**
     * The fallback is returned as is; only a present value is clamped to the minimum. For example,
     * -5 with minimum 0 becomes 0.
     */
    private static long longValue(JsonObject object, String name, long fallback, long minimum) {
        if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()) {
            return fallback;
        }
        return Math.max(minimum, object.get(name).getAsLong());
    }

    private static int intValue(JsonObject object, String name, int fallback, int minimum) {
        if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()) {
            return fallback;
        }
        return Math.max(minimum, object.get(name).getAsInt());
    }

    /**
     * NaN, infinities, zero and negative values all return the fallback instead of being clamped.
     */
    private static double positiveDouble(JsonObject object, String name, double fallback) {
        if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()) {
            return fallback;
        }
        double value = object.get(name).getAsDouble();
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * Same as positiveDouble except that zero is kept; only NaN, infinities and negative values
     * fall back.
     */
    private static double nonNegativeDouble(JsonObject object, String name, double fallback) {
        if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()) {
            return fallback;
        }
        double value = object.get(name).getAsDouble();
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

}
