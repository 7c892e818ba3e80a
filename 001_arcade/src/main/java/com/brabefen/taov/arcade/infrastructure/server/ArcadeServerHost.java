/*
 * Hosts one arcade runtime for a Minecraft server and wires it to the session, acoustic, pose,
 * relocation, repair-welder, blueprint-preview and arena-snapshot services. The constructor builds
 * these services and registers client commands, creates a runtime over empty configs, and then
 * reloads config from the world save root. Facts such as player connects, disconnects and respawns
 * enter through publish, which moves them onto the server thread before the repair welders and the
 * runtime receive them. tick advances the runtime first, then the other services, then syncs every
 * open session and its blueprint previews. A successful reload replaces the runtime object, so a
 * reference taken from runtime() before it no longer points at the live runtime.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.acoustic.server.ArcadeAcousticDefinitionService;
import com.brabefen.taov.arcade.infrastructure.network.ArcadePackets;
import com.brabefen.taov.arcade.infrastructure.repair.ContinuousRepairWelderService;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeSableBlueprintCache;
import com.brabefen.taov.arcade.infrastructure.shaolib.ShaolibExplosionDebrisService;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArenaChunkSnapshotStore;
import com.brabefen.taov.arcade.infrastructure.snapshot.MinecraftArenaChunkSnapshotService;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeFactSink;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeResult;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntime;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntimeConfig;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRecoveryScope;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRuntimeStatus;
import com.brabefen.taov.arcade.runtime.arcade.MatchDefinition;
import com.brabefen.taov.arcade.runtime.command.CloseMatchCommand;
import com.brabefen.taov.arcade.runtime.config.ArcadeConfigJsonLoader;
import com.brabefen.taov.arcade.runtime.config.ArcadeConfigLoadResult;
import com.brabefen.taov.arcade.runtime.config.ArcadeConfigPaths;
import com.brabefen.taov.arcade.runtime.config.ArcadeConfigSet;
import com.brabefen.taov.arcade.runtime.config.ArcadeConfigValidator;
import com.brabefen.taov.arcade.runtime.config.AreaGeometry;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerConnectionFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerConnectionState;
import com.brabefen.taov.arcade.runtime.fact.PlayerRespawnFact;
import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;
import com.brabefen.taov.arcade.runtime.identity.MatchConfigId;
import com.brabefen.taov.arcade.runtime.match.MatchContext;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CaptureMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientCommands;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialBuiltins;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialCapabilities;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialCatalog;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialDefinitionCompiler;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialDefinitionStore;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialMatchFactory;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.session.GlobalSessionService;
import com.brabefen.taov.arcade.runtime.session.command.ArcadeClientCommands;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandEnvelope;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandRegistry;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandReply;
import com.brabefen.taov.arcade.runtime.session.command.GlobalSessionCommandService;
import com.brabefen.taov.core.foundation.server.effect.MinecraftSmokeCloudService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class ArcadeServerHost implements ArcadeFactSink {
    private final MinecraftServer server;
    private final MinecraftArcadeGameServices services;
    private final TutorialBuiltins.Registries tutorialTypes;
    private final TutorialCatalog tutorialCatalog = new TutorialCatalog();
    private final TutorialDefinitionStore tutorialDefinitions;
    /**
     * Mode factories; their modeId values form the set of mode ids validation accepts, and the
     * same list is given to every runtime this host builds.
     */
    private final List<MatchDefinition<?>> definitions;
    private final GlobalSessionService sessions;
    private final ArcadeAcousticDefinitionService acoustics;
    private final BodyPoseSubscriptionService bodyPoseSubscriptions;
    private final ArcadeQuickMountService quickMountService;
    private final BodyClusterRelocationService bodyClusterRelocations;
    private final ContinuousRepairWelderService continuousRepairWelders;
    private final ArcadeBlueprintPreviewSyncService blueprintPreviews;
    private final MinecraftArenaChunkSnapshotService arenaChunkSnapshots;
    private final ClientCommandRegistry commandRegistry = new ClientCommandRegistry();
    private final GlobalSessionCommandService commandService;
    /**
     * Starts as four empty maps so the first runtime can be built before any config has been read.
     */
    private ArcadeConfigSet configs = emptyConfigs();
    /**
     * Starts non-empty so configReady is false until a reload succeeds; each reload replaces the
     * list rather than appending to it.
     */
    private List<String> configErrors = List.of("config has not been loaded");
    /**
     * Not final because a successful reloadConfig swaps in a new runtime built from the loaded
     * configs.
     */
    private ArcadeRuntime runtime;

    public ArcadeServerHost(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        this.tutorialTypes = TutorialCapabilities.freeze();
        this.tutorialDefinitions = new TutorialDefinitionStore(new TutorialDefinitionCompiler(
                tutorialTypes.actions(),
                tutorialTypes.objectives()
        ));
        this.definitions = List.of(
                new TdmMatchFactory(),
                new CaptureMatchFactory(),
                new FleetMatchFactory(),
                new TutorialMatchFactory(tutorialCatalog)
        );
        this.services = new MinecraftArcadeGameServices(server);
        // Sessions push view patches to players through ArcadePackets using this host's server.
        this.sessions = new GlobalSessionService((playerId, patch) ->
                ArcadePackets.sendViewPatch(this.server, playerId, patch));
        this.acoustics = new ArcadeAcousticDefinitionService(server);
        // The acoustic contributor uses only the player id and runtime; the tick and scopes
        // arguments are ignored.
        this.sessions.registerViewContributor((playerId, runtime, playerTick, scopes, builder) ->
                acoustics.buildView(playerId, runtime, builder));
        this.bodyPoseSubscriptions = new BodyPoseSubscriptionService(server);
        this.quickMountService = new ArcadeQuickMountService(services);
        this.bodyClusterRelocations = new BodyClusterRelocationService(server);
        this.continuousRepairWelders = new ContinuousRepairWelderService(server);
        this.blueprintPreviews = new ArcadeBlueprintPreviewSyncService(server, ArcadeSableBlueprintCache.INSTANCE);
        this.arenaChunkSnapshots = new MinecraftArenaChunkSnapshotService(
                server,
                new ArenaChunkSnapshotStore(new ArcadeConfigPaths(saveRoot()).arenaSnapshots())
        );
        ArcadeClientCommands.register(commandRegistry);
        TdmClientCommands.register(commandRegistry);
        this.commandService = new GlobalSessionCommandService(sessions, commandRegistry);
        // An initial runtime is required here because reloadConfig reads runtime.activeMatch()
        // outside its try block; a null runtime would throw out of the constructor.
        this.runtime = new ArcadeRuntime(defaultRuntimeConfig(), services, configs, definitions);
        // A failed first load does not stop construction: the host stays up with configReady false
        // and the problems are logged.
        ArcadeResult reload = reloadConfig();
        if (!reload.isApplied()) {
            TaovArcade.LOGGER.error("Arcade v4 config load failed: {}", reload.message());
            configErrors.forEach(error -> TaovArcade.LOGGER.error("Arcade v4 config: {}", error));
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public ArcadeRuntime runtime() {
        return runtime;
    }

    public ArcadeConfigSet configs() {
        return configs;
    }

    public List<String> configErrors() {
        return configErrors;
    }

    public List<TutorialCatalog.TutorialDiagnostic> tutorialDiagnostics() {
        return tutorialCatalog.diagnostics();
    }

    public boolean configReady() {
        return configErrors.isEmpty();
    }

    public GlobalSessionService sessions() {
        return sessions;
    }

    public ArcadeAcousticDefinitionService acoustics() {
        return acoustics;
    }

    public BodyPoseSubscriptionService bodyPoseSubscriptions() {
        return bodyPoseSubscriptions;
    }

    public BodyClusterRelocationService bodyClusterRelocations() {
        return bodyClusterRelocations;
    }

    public ContinuousRepairWelderService continuousRepairWelders() {
        return continuousRepairWelders;
    }

    public ArcadeBlueprintPreviewSyncService blueprintPreviews() {
        return blueprintPreviews;
    }

    public ArcadeGameServices services() {
        return services;
    }

    public MinecraftSmokeCloudService smokeClouds() {
        return services.smokeClouds();
    }

    public ShaolibExplosionDebrisService explosionDebris() {
        return services.explosionDebris();
    }

    /**
     * Snapshotting needs valid config, no active match and an AVAILABLE arena; violations throw
     * instead of returning a result, and IOException from the snapshot service reaches the caller.
     */
    public MinecraftArenaChunkSnapshotService.CaptureResult captureArenaChunkSnapshot(ArenaSpaceId spaceId) throws IOException {
        Objects.requireNonNull(spaceId, "spaceId");
        if (!configReady()) {
            throw new IllegalStateException("arcade config is invalid; run config status");
        }
        if (runtime.activeMatch().isPresent()) {
            throw new IllegalStateException("cannot capture an arena snapshot while a match is active");
        }
        // When several arenas share the space, the one with the lowest id is captured.
        ArenaConfig arena = requireArenaForSpace(spaceId);
        // An arena present in config but unknown to the runtime is reported as an unknown space.
        ArenaRuntimeStatus status = runtime.arena(arena.id())
                .orElseThrow(() -> new IllegalArgumentException("unknown arena space " + spaceId.value()))
                .status();
        if (status != ArenaRuntimeStatus.AVAILABLE) {
            throw new IllegalStateException("cannot capture arena space " + spaceId.value()
                    + " while its status is " + status);
        }
        return arenaChunkSnapshots.capture(arena);
    }

    public PortResult quickMount(ServerPlayer player) {
        return quickMountService.tryQuickMount(player, runtime);
    }

    /**
     * Reloading is refused while a match runs, because success throws away the current runtime and
     * any state it holds.
     */
    public ArcadeResult reloadConfig() {
        if (runtime.activeMatch().isPresent()) {
            return ArcadeResult.rejected("cannot reload config while a match is active");
        }
        try {
            ArcadeConfigLoadResult loaded = ArcadeConfigJsonLoader.load(saveRoot());
            // Tutorial definitions are installed into the shared catalog before validation, so a
            // rejected reload still leaves the catalog updated.
            tutorialDefinitions.load(saveRoot()).installInto(tutorialCatalog);
            // Loader errors come first, validator errors after, in the order the caller will see
            // them joined by "; ".
            ArrayList<String> errors = new ArrayList<>(loaded.errors());
            errors.addAll(ArcadeConfigValidator.validate(
                    loaded.configs(),
                    definitions.stream().map(MatchDefinition::modeId).collect(Collectors.toSet()),
                    server
            ));
            // On errors the previous configs and runtime stay in place, but configErrors is
            // replaced, so configReady turns false even though the old configs are still active.
            if (!errors.isEmpty()) {
                configErrors = List.copyOf(errors);
                return ArcadeResult.rejected(String.join("; ", errors));
            }
            configs = loaded.configs();
            configErrors = List.of();
            // The new runtime uses the loaded runtime config rather than the default spawn pose.
            runtime = new ArcadeRuntime(loaded.runtimeConfig(), services, configs, definitions);
            // Cached previews may refer to the replaced configs, so they are dropped.
            blueprintPreviews.clear();
            return ArcadeResult.applied();
        } catch (IOException | RuntimeException exception) {
            String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            configErrors = List.of(message);
            return ArcadeResult.failed(message);
        }
    }

    /**
     * The config gate lives here so the runtime is never asked to install a match while the last
     * reload failed.
     */
    public ArcadeResult installMatch(MatchConfigId matchConfigId) {
        if (!configReady()) {
            return ArcadeResult.rejected("arcade config is invalid; run config status");
        }
        return runtime.installMatch(matchConfigId);
    }

    /**
     * Null arguments throw, but an unresolvable space or a missing snapshot is returned as a
     * rejection rather than thrown.
     */
    public ArcadeResult recoverArena(ArenaSpaceId spaceId, ArenaRecoveryScope scope) {
        Objects.requireNonNull(spaceId, "spaceId");
        Objects.requireNonNull(scope, "scope");
        if (!configReady()) {
            return ArcadeResult.rejected("arcade config is invalid; run config status");
        }
        ArenaConfig arena;
        try {
            arena = requireArenaForSpace(spaceId);
            // A missing snapshot is rejected here, before the runtime is asked to recover
            // anything.
            if (!arenaChunkSnapshots.hasSnapshot(arena)) {
                return ArcadeResult.rejected("arena snapshot is missing " + spaceId.value());
            }
        } catch (RuntimeException exception) {
            String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            return ArcadeResult.rejected(message);
        }
        return runtime.recoverArena(arena.id(), scope);
    }

    /**
     * Resolves a space to one arena config: after configs.requireArenaSpace, arenas using the
     * space are sorted by id value and the first wins, e.g. arenas "b" and "a" on one space give
     * "a"; no match throws IllegalArgumentException.
     */
    public ArenaConfig requireArenaForSpace(ArenaSpaceId spaceId) {
        Objects.requireNonNull(spaceId, "spaceId");
        configs.requireArenaSpace(spaceId);
        return configs.arenas().values().stream()
                .filter(arena -> arena.spaceId().equals(spaceId))
                .sorted(Comparator.comparing(arena -> arena.id().value()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("arena space "
                        + spaceId.value() + " is not referenced by an arena config"));
    }

    /**
     * Closing goes through the runtime's command routing with the active match's id, the same path
     * other match commands take.
     */
    public ArcadeResult closeMatch() {
        MatchRuntime<?> active = runtime.activeMatch().orElse(null);
        if (active == null) {
            return ArcadeResult.rejected("no active match");
        }
        return runtime.routeCommand(context(), active.state().core().matchId(), new CloseMatchCommand());
    }

    public boolean hasActiveArena() {
        return runtime.activeArena().isPresent();
    }

    /**
     * Looks only at the active arena's tags, whatever level the caller is in.
     */
    public boolean hasTerrainDamageDisabledArena() {
        return runtime.activeArena()
                .map(arena -> arena.config().tags().contains(ArcadeMatchTags.TERRAIN_DAMAGE_DISABLED))
                .orElse(false);
    }

    /**
     * Unlike the method above, the tag only counts when the active arena is in the given level.
     */
    public boolean isTerrainDamageDisabled(String levelId) {
        Objects.requireNonNull(levelId, "levelId");
        return runtime.activeArena()
                .filter(arena -> arena.config().levelId().equals(levelId))
                .map(arena -> arena.config().tags().contains(ArcadeMatchTags.TERRAIN_DAMAGE_DISABLED))
                .orElse(false);
    }

    /**
     * True only when the explosion's bounding cube fits inside a box-shaped main area of the
     * active arena in that level, with edges inclusive; other geometries, other levels or no
     * active arena give false.
     */
    public boolean containsExplosionBounds(String levelId, Vec3 center, double radius) {
        Objects.requireNonNull(levelId, "levelId");
        Objects.requireNonNull(center, "center");
        // Negative radii are treated as zero so the test degrades to a point check.
        double safeRadius = Math.max(0.0, radius);
        return runtime.activeArena()
                .filter(arena -> arena.config().levelId().equals(levelId))
                .map(arena -> arena.config().mainArea())
                .filter(BoxAreaGeometry.class::isInstance)
                .map(BoxAreaGeometry.class::cast)
                .map(area -> center.x() - safeRadius >= area.minX()
                        && center.x() + safeRadius <= area.maxX()
                        && center.y() - safeRadius >= area.minY()
                        && center.y() + safeRadius <= area.maxY()
                        && center.z() - safeRadius >= area.minZ()
                        && center.z() + safeRadius <= area.maxZ())
                .orElse(false);
    }

    /**
     * With an active arena, damage is allowed only inside its main area in the same level; without
     * one, the caller's allowWithoutActiveMatch flag decides.
     */
    public boolean allowsArenaBoundedBlockDamage(String levelId,
                                                 Vec3 position,
                                                 boolean allowWithoutActiveMatch,
                                                 boolean fullContain) {
        Objects.requireNonNull(levelId, "levelId");
        Objects.requireNonNull(position, "position");
        return runtime.activeArena()
                .map(arena -> {
                    AreaGeometry mainArea = arena.config().mainArea();
                    return arena.config().levelId().equals(levelId)
                            && mainArea.contains(new WorldPose(
                            levelId,
                            position.x(),
                            fullContain ? position.y() : mainArea.center(levelId).y(),
                            position.z()
                    ));
                })
                .orElse(allowWithoutActiveMatch);
    }

    /**
     * The session is opened first so a command from a player without a session still has one, and
     * the sync afterwards sends any view changes the command caused.
     */
    public ClientCommandReply handleClientCommand(UUID playerId, ClientCommandEnvelope envelope) {
        sessions.open(playerId);
        ClientCommandReply reply = commandService.handle(playerId, envelope, runtime, server.getTickCount());
        syncSession(playerId);
        return reply;
    }

    /**
     * The session opens before the fact is published; the sync that follows reflects the fact only
     * when publish ran on the server thread.
     */
    public void onPlayerConnected(ServerPlayer player) {
        sessions.open(player.getUUID());
        publish(new PlayerConnectionFact(player.getUUID(), PlayerConnectionState.CONNECTED));
        syncSession(player.getUUID());
    }

    /**
     * The disconnect fact is published while the session is still open; per-player service state
     * is released next and the session closes last.
     */
    public void onPlayerDisconnected(ServerPlayer player) {
        publish(new PlayerConnectionFact(player.getUUID(), PlayerConnectionState.DISCONNECTED));
        bodyPoseSubscriptions.clear(player.getUUID());
        bodyClusterRelocations.close(player.getUUID());
        continuousRepairWelders.close(player.getUUID());
        blueprintPreviews.close(player.getUUID());
        sessions.close(player.getUUID());
    }

    public void onPlayerRespawned(ServerPlayer player) {
        publish(new PlayerRespawnFact(player.getUUID()));
    }

    @Override
    public void publish(MatchFact fact) {
        Objects.requireNonNull(fact, "fact");
        // Off-thread callers are queued with server.execute so facts reach the welders and the
        // runtime only on the server thread.
        if (server.isSameThread()) {
            acceptFact(fact);
        } else {
            server.execute(() -> acceptFact(fact));
        }
    }

    /**
     * Repair welders see each fact before the runtime does.
     */
    private void acceptFact(MatchFact fact) {
        continuousRepairWelders.acceptFact(fact, server.getTickCount());
        runtime.acceptFact(context(), fact);
    }

    /**
     * The runtime ticks first so services, acoustics and session views all work from this tick's
     * runtime state.
     */
    public void tick() {
        runtime.tick(context());
        services.tick(server.getTickCount());
        acoustics.tick(runtime, server.getTickCount());
        bodyPoseSubscriptions.tick(server.getTickCount());
        bodyClusterRelocations.tick();
        continuousRepairWelders.tick(server.getTickCount());
        sessions.syncAll(runtime, server.getTickCount());
        // Previews are synced for every open session after the view sync above.
        sessions.sessions().keySet().forEach(this::syncBlueprintPreviews);
    }

    public Path saveRoot() {
        return server.getWorldPath(LevelResource.ROOT);
    }

    /**
     * A fresh context per call carries only the current server tick.
     */
    private MatchContext context() {
        return new MatchContext(server.getTickCount());
    }

    /**
     * Syncs one player's view and previews immediately, outside the regular tick.
     */
    public void syncSession(UUID playerId) {
        sessions.sync(playerId, runtime, server.getTickCount());
        syncBlueprintPreviews(playerId);
    }

    /**
     * A player without a session is skipped.
     */
    private void syncBlueprintPreviews(UUID playerId) {
        sessions.session(playerId)
                .map(ArcadeBlueprintPreviewSyncService::snapshotAccess)
                .ifPresent(access -> blueprintPreviews.syncFromSession(playerId, access));
    }

    /**
     * Spawn pose in the overworld at the center of block column 0,0, at y 80; only the initial
     * runtime uses it, since reloads take the loaded runtime config.
     */
    private static ArcadeRuntimeConfig defaultRuntimeConfig() {
        return new ArcadeRuntimeConfig(new WorldPose("minecraft:overworld", 0.5, 80.0, 0.5));
    }

    /**
     * Four empty maps give a config set with no arenas or matches.
     */
    private static ArcadeConfigSet emptyConfigs() {
        return new ArcadeConfigSet(Map.of(), Map.of(), Map.of(), Map.of());
    }
}
