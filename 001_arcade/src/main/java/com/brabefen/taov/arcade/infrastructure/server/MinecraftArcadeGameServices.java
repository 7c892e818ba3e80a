/*
 * Binds the match runtime's ArcadeGameServices ports to a running Minecraft server. The
 * constructor builds the collaborators once, and the getters return those same instances, though a
 * few ports (teleporter, spawn point setter, privileges, kill) are made as a new lambda on each
 * call. Several collaborators share one body topology index: observeFact queues match facts into
 * it, and tick drains it once per tick and feeds the batch to managed actor bodies and explosion
 * debris before ticking those and sub-level cleanup. Ports that act on a player look the player up
 * by id each time and return a failure result, rather than throwing, when that player is not
 * connected.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.taov.arcade.config.TaovArcadeConfigs;
import com.brabefen.taov.arcade.infrastructure.attachment.MinecraftDynamicDeployAreaProvider;
import com.brabefen.taov.arcade.infrastructure.mount.MinecraftMountSnapshotProvider;
import com.brabefen.taov.arcade.infrastructure.mount.MinecraftMounter;
import com.brabefen.taov.arcade.infrastructure.mount.MountPointSampler;
import com.brabefen.taov.arcade.infrastructure.network.ArcadePackets;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeSableBlueprintCache;
import com.brabefen.taov.arcade.infrastructure.sable.PendingSubLevelCleanupService;
import com.brabefen.taov.arcade.infrastructure.sable.SableBodyMassLookup;
import com.brabefen.taov.arcade.infrastructure.sable.SableBodyOccupantLookup;
import com.brabefen.taov.arcade.infrastructure.sable.SableDeployPlacementService;
import com.brabefen.taov.arcade.infrastructure.sable.SableManagedActorBodyService;
import com.brabefen.taov.arcade.infrastructure.sable.SableServerBodyTopologyIndex;
import com.brabefen.taov.arcade.infrastructure.shaolib.ShaolibExplosionDebrisService;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArenaChunkSnapshotStore;
import com.brabefen.taov.arcade.infrastructure.snapshot.MinecraftArenaDirtyChunkTracker;
import com.brabefen.taov.arcade.infrastructure.snapshot.MinecraftArenaRecoverService;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.arcade.ArenaDirtyChunkTracker;
import com.brabefen.taov.arcade.runtime.arcade.ArenaPlacementService;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRecoverService;
import com.brabefen.taov.arcade.runtime.arcade.DefaultArenaPlacementService;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementService;
import com.brabefen.taov.arcade.runtime.config.ArcadeConfigPaths;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.port.ActorExploder;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawner;
import com.brabefen.taov.arcade.runtime.match.port.BodyCleaner;
import com.brabefen.taov.arcade.runtime.match.port.BodyConnectivityLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyMassLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyOccupantLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyOutlineRevealPort;
import com.brabefen.taov.arcade.runtime.match.port.BodyOutlineRevealRequest;
import com.brabefen.taov.arcade.runtime.match.port.BodyPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.DynamicDeployAreaProvider;
import com.brabefen.taov.arcade.runtime.match.port.KillPlayerPort;
import com.brabefen.taov.arcade.runtime.match.port.LoadoutApplier;
import com.brabefen.taov.arcade.runtime.match.port.MapNotificationPort;
import com.brabefen.taov.arcade.runtime.match.port.MountSnapshotProvider;
import com.brabefen.taov.arcade.runtime.match.port.Mounter;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPrivilegeLookup;
import com.brabefen.taov.arcade.runtime.match.port.PlayerSight;
import com.brabefen.taov.arcade.runtime.match.port.PlayerSightLookup;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.port.SpawnPointSetter;
import com.brabefen.taov.arcade.runtime.match.port.Teleporter;
import com.brabefen.taov.arcade.runtime.match.port.WorldFluidLookup;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventSink;
import com.brabefen.taov.core.foundation.server.effect.BodyOutlineRevealResult;
import com.brabefen.taov.core.foundation.server.effect.MinecraftSmokeCloudService;
import com.brabefen.taov.core.foundation.server.effect.TaovCoreEffectServices;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class MinecraftArcadeGameServices implements ArcadeGameServices {

    private final MinecraftServer server;

    /**
     * Arena placement is built with no server reference.
     */
    private final ArenaPlacementService arenaPlacement = new DefaultArenaPlacementService();
    /**
     * A shared singleton tracker; the same instance is handed to the recover service and returned
     * by dirtyChunks().
     */
    private final MinecraftArenaDirtyChunkTracker dirtyChunks = MinecraftArenaDirtyChunkTracker.INSTANCE;
    private final ArenaRecoverService arenaRecover;
    private final DeployPlacementService deployPlacement;
    private final SableManagedActorBodyService managedActorBodies;
    private final BodyOccupantLookup bodyOccupants;
    private final BodyMassLookup bodyMass;
    private final BodyConnectivityLookup bodyConnectivity;
    private final BodyPoseLookup bodyPoses;
    private final PlayerPoseLookup playerPoses;
    private final PlayerSightLookup playerSight;
    private final WorldFluidLookup worldFluids;
    private final DynamicDeployAreaProvider dynamicDeployAreas;
    private final MapNotificationPort mapNotifications;
    private final BodyOutlineRevealPort bodyOutlines;
    private final SableServerBodyTopologyIndex bodyTopology;
    private final PendingSubLevelCleanupService subLevelCleanup;
    private final ShaolibExplosionDebrisService explosionDebris;
    private final LoadoutApplier loadoutApplier;
    private final Mounter mounter;
    private final MountSnapshotProvider mountSnapshotProvider;
    private final ActorExploder actorExploder;
    private final ClientUiEventSink uiEvents;

    public MinecraftArcadeGameServices(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // Arena snapshots live under the world save's root path, so each world keeps its own
        // store.
        this.arenaRecover = new MinecraftArenaRecoverService(
                server,
                new ArenaChunkSnapshotStore(new ArcadeConfigPaths(server.getWorldPath(LevelResource.ROOT)).arenaSnapshots()),
                dirtyChunks
        );
        // Built first because actor bodies, sub-level cleanup and explosion debris all take it;
        // because they share one instance, facts queued by observeFact reach the batch that tick
        // drains.
        this.bodyTopology = new SableServerBodyTopologyIndex(server);
        this.managedActorBodies = new SableManagedActorBodyService(
                server,
                ArcadeSableBlueprintCache.INSTANCE,
                bodyTopology
        );
        this.deployPlacement = new SableDeployPlacementService(server, ArcadeSableBlueprintCache.INSTANCE);
        this.bodyOccupants = new SableBodyOccupantLookup(server);
        this.bodyMass = new SableBodyMassLookup(server);
        this.bodyConnectivity = new SynaxisBodyConnectivityLookup();
        this.bodyPoses = new SynaxisBodyPoseLookup();
        // Player pose and sight ports are method references to the private helpers below, so each
        // lookup reads the player's live state.
        this.playerPoses = this::playerPose;
        this.playerSight = this::playerSight;
        this.worldFluids = new MinecraftWorldFluidLookup(server);
        this.dynamicDeployAreas = new MinecraftDynamicDeployAreaProvider(server);
        this.mapNotifications = new MinecraftMapNotificationPort(server);
        this.bodyOutlines = this::revealBodyOutline;
        // Cleanup must exist before explosion debris, which takes it as a dependency.
        this.subLevelCleanup = new PendingSubLevelCleanupService(server, bodyTopology);
        this.explosionDebris = new ShaolibExplosionDebrisService(server, bodyTopology, subLevelCleanup);
        this.loadoutApplier = new MinecraftLoadoutApplier(server);
        // One sampler is shared by the mounter and the mount snapshot provider.
        MountPointSampler mountPointSampler = new MountPointSampler();
        this.mounter = new MinecraftMounter(server, mountPointSampler);
        this.mountSnapshotProvider = new MinecraftMountSnapshotProvider(server, mountPointSampler);
        this.actorExploder = ArcadeActorExploders.create(server);
        // Each UI event is forwarded with the server so ArcadePackets can resolve the player id
        // itself.
        this.uiEvents = (playerId, event) -> ArcadePackets.sendUiEvent(server, playerId, event);
    }

    @Override
    public ActorSpawner actorSpawner() {
        // The same actor body service also serves as bodyCleaner, so spawning and cleanup work on
        // one body registry.
        return managedActorBodies;
    }

    @Override
    public Teleporter teleporter() {
        // Teleports keep the player's current yaw and pitch; if the level id cannot be parsed or
        // is not loaded, the result fails with an "unknown level" message.
        return request -> {
            ServerPlayer player = server.getPlayerList().getPlayer(request.playerId());
            if (player == null) {
                return PortResult.failure("player is not connected");
            }
            ServerLevel level = level(request.target());
            if (level == null) {
                return PortResult.failure("unknown level " + request.target().levelId());
            }
            player.teleportTo(
                    level,
                    request.target().x(),
                    request.target().y(),
                    request.target().z(),
                    player.getYRot(),
                    player.getXRot()
            );
            return PortResult.success();
        };
    }

    @Override
    public SpawnPointSetter spawnPointSetter() {
        return request -> {
            ServerPlayer player = server.getPlayerList().getPlayer(request.playerId());
            if (player == null) {
                return PortResult.failure("player is not connected");
            }
            // The key is resolved on its own because setRespawnPosition takes a key, and the
            // lookup also confirms that the level is loaded.
            ResourceKey<Level> levelKey = levelKey(request.spawnPose().levelId());
            if (levelKey == null || server.getLevel(levelKey) == null) {
                return PortResult.failure("unknown level " + request.spawnPose().levelId());
            }
            // BlockPos.containing floors each coordinate, so x = -0.5 becomes block -1 and y =
            // 64.9 becomes 64.
            player.setRespawnPosition(
                    levelKey,
                    BlockPos.containing(request.spawnPose().x(), request.spawnPose().y(), request.spawnPose().z()),
                    player.getYRot(),
                    true,
                    false
            );
            return PortResult.success();
        };
    }

    @Override
    public Mounter mounter() {
        return mounter;
    }

    @Override
    public LoadoutApplier loadoutApplier() {
        return loadoutApplier;
    }

    @Override
    public BodyCleaner bodyCleaner() {
        return managedActorBodies;
    }

    @Override
    public ActorExploder actorExploder() {
        return actorExploder;
    }

    @Override
    public void observeFact(MatchFact fact) {
        // Facts are stamped with the current server tick and only queued; they take effect when
        // tick drains the index.
        bodyTopology.enqueue(fact, server.getTickCount());
    }

    @Override
    public void onMatchClosed(MatchRuntime<?> closedMatch) {
        // The config is read on each close; the closed match itself is not passed on, so the clear
        // covers all debris the service tracks.
        if (TaovArcadeConfigs.SERVER.explosionDebris.cleanupOnMatchEnd()) {
            explosionDebris.clearAllDebris(server.getTickCount());
        }
    }

    @Override
    public BodyOccupantLookup bodyOccupants() {
        return bodyOccupants;
    }

    @Override
    public BodyMassLookup bodyMass() {
        return bodyMass;
    }

    @Override
    public BodyConnectivityLookup bodyConnectivity() {
        return bodyConnectivity;
    }

    @Override
    public BodyPoseLookup bodyPoses() {
        return bodyPoses;
    }

    @Override
    public PlayerPoseLookup playerPoses() {
        return playerPoses;
    }

    @Override
    public PlayerSightLookup playerSight() {
        return playerSight;
    }

    @Override
    public double actorRelationRevealHalfAngleDegrees() {
        // Read from config on each call, so a reloaded value applies to the next reveal check.
        return TaovArcadeConfigs.SERVER.actorRelationReveal.halfAngleDegrees();
    }

    @Override
    public PlayerPrivilegeLookup playerPrivileges() {
        return playerId -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // A player counts as privileged at permission level 2 or higher; a player who is not
            // connected is never privileged.
            return player != null && player.hasPermissions(2);
        };
    }

    @Override
    public WorldFluidLookup worldFluids() {
        return worldFluids;
    }

    @Override
    public MapNotificationPort mapNotifications() {
        return mapNotifications;
    }

    @Override
    public BodyOutlineRevealPort bodyOutlines() {
        return bodyOutlines;
    }

    public MinecraftSmokeCloudService smokeClouds() {
        // Fetched from the core effect services on each call rather than held in a field.
        return TaovCoreEffectServices.smokeClouds(server);
    }

    public ShaolibExplosionDebrisService explosionDebris() {
        return explosionDebris;
    }

    @Override
    public KillPlayerPort killPlayer() {
        // The victim must be online; kill goes through the normal death path rather than only
        // removing the entity.
        return request -> {
            ServerPlayer player = server.getPlayerList().getPlayer(request.victimPlayerId());
            if (player == null) {
                return PortResult.failure("player is not connected");
            }
            player.kill();
            return PortResult.success();
        };
    }

    @Override
    public MountSnapshotProvider mountSnapshotProvider() {
        return mountSnapshotProvider;
    }

    @Override
    public DynamicDeployAreaProvider dynamicDeployAreas() {
        return dynamicDeployAreas;
    }

    @Override
    public ClientUiEventSink uiEvents() {
        return uiEvents;
    }

    @Override
    public ArenaPlacementService arenaPlacement() {
        return arenaPlacement;
    }

    @Override
    public DeployPlacementService deployPlacement() {
        return deployPlacement;
    }

    @Override
    public ArenaRecoverService arenaRecover() {
        return arenaRecover;
    }

    @Override
    public ArenaDirtyChunkTracker dirtyChunks() {
        return dirtyChunks;
    }

    public void tick(long gameTick) {
        // One batch is drained per tick and given to both consumers, and each applies it before
        // its own tick so that tick sees the current topology; sub-level cleanup runs last.
        SableServerBodyTopologyIndex.TopologyBatch topology = bodyTopology.drain(gameTick);
        managedActorBodies.applyTopology(topology);
        managedActorBodies.tick(gameTick);
        explosionDebris.applyTopology(topology, gameTick);
        explosionDebris.tick(gameTick);
        subLevelCleanup.tick(gameTick);
    }

    /**
     * Maps the core reveal result onto a port result and keeps its message on both success and
     * failure.
     */
    private PortResult revealBodyOutline(BodyOutlineRevealRequest request) {
        BodyOutlineRevealResult result = TaovCoreEffectServices.bodyOutlines(server).reveal(
                request.levelId(),
                request.playerIds(),
                request.bodyIds(),
                request.color(),
                request.ttlTicks()
        );
        return result.success() ? PortResult.success(result.message()) : PortResult.failure(result.message());
    }

    private ServerLevel level(WorldPose pose) {
        ResourceKey<Level> key = levelKey(pose.levelId());
        // Returns null when the id cannot be parsed or no level with that key is loaded.
        return key == null ? null : server.getLevel(key);
    }

    /**
     * The level id is the dimension's resource location as a string, for example
     * "minecraft:overworld", and the coordinates are the player's feet position.
     */
    private Optional<WorldPose> playerPose(UUID playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            return Optional.empty();
        }
        return Optional.of(new WorldPose(
                player.level().dimension().location().toString(),
                player.getX(),
                player.getY(),
                player.getZ()
        ));
    }

    /**
     * The sight origin is the eye position, and the direction is the player's unit look vector
     * split into x, y and z.
     */
    private Optional<PlayerSight> playerSight(UUID playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            return Optional.empty();
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        return Optional.of(new PlayerSight(
                new WorldPose(player.level().dimension().location().toString(), eye.x, eye.y, eye.z),
                look.x,
                look.y,
                look.z
        ));
    }

    private ResourceKey<Level> levelKey(String levelId) {
        // tryParse gives null for a malformed id, so callers get null here instead of an
        // exception.
        ResourceLocation id = ResourceLocation.tryParse(levelId);
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }
}
