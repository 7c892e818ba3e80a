/*
 * Builds a tutorial match runtime from an install config. create reads tutorialId and
 * traineeRoleId from the mode config JSON and finds the definition in the catalog. It binds the
 * definition to the install, then builds arena and team state and wraps them with a new
 * TutorialModeState in a MatchRuntime driven by TutorialMatchLogic. Binding must run first:
 * createTeams relies on its single-team check, and createArena uses the bound areas to require
 * deploy poses. The viewer is a shared singleton.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.arcade.MatchDefinition;
import com.brabefen.taov.arcade.runtime.arcade.PlacementPurpose;
import com.brabefen.taov.arcade.runtime.config.BlueprintConfig;
import com.brabefen.taov.arcade.runtime.config.LoadoutSlotConfig;
import com.brabefen.taov.arcade.runtime.config.MatchInstallConfig;
import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.identity.ArenaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.state.ActorStates;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.ArenaState;
import com.brabefen.taov.arcade.runtime.match.state.CoreMatchState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerStates;
import com.brabefen.taov.arcade.runtime.match.state.TeamState;
import com.brabefen.taov.arcade.runtime.match.state.TeamStates;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;
import com.brabefen.taov.arcade.runtime.view.MatchViewer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class TutorialMatchFactory
    implements MatchDefinition<TutorialModeState> {

    public static final MatchModeId MODE_ID = MatchModeId.of("taov_arcade:tutorial");

    private final TutorialCatalog catalog;
    /**
     * The binder keeps no fields, so one instance serves every create call.
     */
    private final TutorialEnvironmentBinder binder = new TutorialEnvironmentBinder();

    public TutorialMatchFactory(TutorialCatalog catalog) {
        this.catalog = Objects.requireNonNull(catalog, "catalog");
    }

    @Override
    public MatchModeId modeId() {
        return MODE_ID;
    }

    @Override
    public MatchRuntime<TutorialModeState> create(
        MatchInstallConfig installConfig,
        ArcadeGameServices services
    ) {
        var checkedInstall = Objects.requireNonNull(installConfig, "config");
        var checkedServices = Objects.requireNonNull(services, "services");
        var config = checkedInstall.matchModeConfig().config();
        // The mode config may hold only these two keys. Both are required, trimmed and non-blank,
        // and errors carry paths such as "$matchModeConfig.tutorialId".
        TutorialJson.requireOnly(config, "$matchModeConfig", "tutorialId", "traineeRoleId");
        var tutorialId = TutorialId.of(
            TutorialJson.requiredString(config, "tutorialId", "$matchModeConfig")
        );
        var traineeRoleId = RoleId.of(
            TutorialJson.requiredString(config, "traineeRoleId", "$matchModeConfig")
        );
        var definition = catalog.find(tutorialId).orElseThrow(
            () -> new IllegalArgumentException("unknown tutorial " + tutorialId.value())
        );
        // Throws IllegalArgumentException if the install has other than one team or lacks the
        // trainee role. It also throws if the tutorial references areas or blueprint entries that
        // are unknown or badly tagged.
        var bound = binder.bind(definition, checkedInstall, traineeRoleId);
        var arena = createArena(checkedInstall, checkedServices, bound);
        var teams = createTeams(checkedInstall);
        // The match starts in the LOBBY phase with empty player and actor state.
        var state = new MatchState<>(
            new CoreMatchState(
                checkedInstall.matchId(),
                checkedInstall.arena().levelId(),
                0L,
                MatchPhase.LOBBY
            ),
            arena,
            teams,
            new PlayerStates(),
            new ActorStates(),
            new TutorialModeState(bound)
        );
        return new MatchRuntime<>(state, new TutorialMatchLogic(checkedServices));
    }

    @Override
    public MatchViewer<TutorialModeState> viewer() {
        return TutorialMatchViewer.INSTANCE;
    }

    /**
     * Every install area is added to the arena state, not only the tutorial's. Only areas the
     * tutorial binds must resolve a deploy pose; other areas may keep an empty one.
     */
    private static ArenaState createArena(
        MatchInstallConfig installConfig,
        ArcadeGameServices services,
        BoundTutorialDefinition tutorial
    ) {
        var state = new ArenaState(ArenaId.of(installConfig.arena().id().value()));
        for (var area : installConfig.arena().areas()) {
            var deployPose = services.arenaPlacement()
                .resolvePose(installConfig.arena(), area, PlacementPurpose.DEPLOY);
            // Areas without a dedicated teleport pose fall back to the deploy pose.
            var teleporterTarget = services.arenaPlacement()
                .resolvePose(installConfig.arena(), area, PlacementPurpose.TELEPORT)
                .or(() -> deployPose);
            // For example, an area named by an objective but lacking a deploy pose fails here. An
            // unreferenced area with no poses is still added, with both poses empty.
            if (tutorial.areas().containsKey(area.areaId()) && deployPose.isEmpty()) {
                throw new IllegalArgumentException(
                    "tutorial area has no deploy pose " + area.areaId().value()
                );
            }
            state.addArea(new ArenaAreaState(
                area.areaId(),
                area.tags(),
                Optional.of(area.area()),
                deployPose,
                teleporterTarget
            ));
        }
        return state;
    }

    /**
     * Reads only the first team, which is enough because bind already required exactly one. If a
     * role id repeats, the later role's name and loadout overwrite the earlier ones.
     */
    private static TeamStates createTeams(MatchInstallConfig installConfig) {
        var teams = new TeamStates();
        var resolved = installConfig.teams().getFirst();
        var team = resolved.teamConfig();
        var teamTags = new LinkedHashSet<ArcadeTag>(team.tags());
        // Team tags are the configured tags plus the per-team match tag.
        teamTags.add(ArcadeMatchTags.team(resolved.teamId()));
        var roleIds = new LinkedHashSet<RoleId>();
        var roleNames = new LinkedHashMap<RoleId, String>();
        var roleLoadouts = new LinkedHashMap<RoleId, List<LoadoutSlotConfig>>();
        for (var role : team.roles()) {
            roleIds.add(role.roleId());
            roleNames.put(role.roleId(), role.displayName());
            roleLoadouts.put(role.roleId(), role.loadout());
        }
        var templateIds = new LinkedHashSet<BlueprintId>();
        var templateTags = new LinkedHashMap<BlueprintId, Set<ArcadeTag>>();
        var templateTagParams =
            new LinkedHashMap<BlueprintId, Map<ArcadeTag, JsonObject>>();
        var templateNames = new LinkedHashMap<BlueprintId, String>();
        var entries = new LinkedHashMap<BlueprintEntryId, BlueprintConfig>();
        // Several entries may share one blueprint id. Template tags, params and names come from
        // the first entry with that id, while each entry is still indexed by its own entry id.
        // Repeated entry ids were already rejected during binding.
        for (var entry : team.blueprints()) {
            templateIds.add(entry.blueprintId());
            templateTags.putIfAbsent(entry.blueprintId(), entry.tags());
            templateTagParams.putIfAbsent(entry.blueprintId(), entry.tagParams());
            templateNames.putIfAbsent(entry.blueprintId(), entry.displayName());
            entries.put(entry.blueprintEntryId(), entry);
        }
        teams.addTeam(new TeamState(
            resolved.teamId(),
            team.displayName(),
            teamTags,
            roleIds,
            roleNames,
            roleLoadouts,
            templateIds,
            templateTags,
            templateTagParams,
            templateNames,
            entries
        ));
        return teams;
    }
}
