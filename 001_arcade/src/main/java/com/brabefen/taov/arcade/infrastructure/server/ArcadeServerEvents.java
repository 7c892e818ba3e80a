/*
 * Wires the arcade server side into NeoForge events. register, once per process, starts the fact
 * sources and services, registers the munitions penetration boundary when that mod is loaded, and
 * adds listeners to the event bus. Server start and stop create and tear down the host for that
 * server, while each tick advances the host and resyncs the impact collision policy. Player login,
 * logout, respawn and death are forwarded to the host. Left clicks go to the editing items in a
 * fixed order. Explosions and body impacts are filtered against terrain-damage settings and arena
 * boundaries, and blocks that pass those checks are recorded by the mutation tracker.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.shaolib.api.block.BlockBodyResolverServices;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.config.TaovArcadeConfigs;
import com.brabefen.taov.arcade.content.editing.ArenaConfigEditorItem;
import com.brabefen.taov.arcade.content.editing.TerrainEditorItem;
import com.brabefen.taov.arcade.content.editing.TerrainSmootherItem;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;
import com.brabefen.taov.arcade.infrastructure.collision.ArcadeBodyCollisionFactSource;
import com.brabefen.taov.arcade.infrastructure.collision.ArcadeBodyCollisionSource;
import com.brabefen.taov.arcade.infrastructure.munition.MunitionFireFactSource;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeSableBlueprintCache;
import com.brabefen.taov.arcade.infrastructure.shaolib.ShaolibExplosionDebrisService;
import com.brabefen.taov.arcade.infrastructure.shaolib.ShaolibProjectileHitFactSource;
import com.brabefen.taov.arcade.infrastructure.shaolib.ShaolibSmokeExplosionSource;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArenaWorldMutationTracker;
import com.brabefen.taov.arcade.infrastructure.synaxis.SynaxisBodyLifecycleFactSource;
import com.brabefen.taov.arcade.infrastructure.synaxis.SynaxisConstraintTopologyFactSource;
import com.brabefen.taov.arcade.runtime.fact.PlayerKilledFact;
import com.brabefen.taov.core.foundation.runtime.collision.impact.ImpactBlockDestroyEvent;

import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ArcadeServerEvents {
    /**
     * Mod id checked through the mod list before any reflective lookup is tried.
     */
    private static final String SHAOLIB_MUNITIONS_MOD_ID = "shaolib_munitions";
    /**
     * Loaded only by name, and only when the mod is present, so this class holds no compile-time
     * reference to it.
     */
    private static final String SHAOLIB_MUNITIONS_PENETRATION_BOUNDARY_CLASS =
            "com.brabefen.taov.arcade.infrastructure.shaolib.ShaolibMunitionsPenetrationBoundary";
    /**
     * Set on the first register call; later calls return at once. Unlike the scope rangefinder,
     * this guard is not synchronized.
     */
    private static boolean registered;

    private ArcadeServerEvents() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        SynaxisBodyLifecycleFactSource.register();
        SynaxisConstraintTopologyFactSource.register();
        ShaolibProjectileHitFactSource.register();
        ShaolibSmokeExplosionSource.register();
        ShaolibExplosionDebrisService.register();
        MunitionFireFactSource.register();
        ArcadeBodyCollisionSource.register();
        ArcadeBodyCollisionFactSource.register();
        registerShaolibMunitionsPenetrationBoundaryIfPresent();
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onAddReloadListener);
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onServerStopped);
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onPlayerKilled);
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onLeftClickBlock);
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onExplosionDetonate);
        NeoForge.EVENT_BUS.addListener(ArcadeServerEvents::onBodyImpactBlockDestroy);
    }

    /**
     * Adds the blueprint cache as a reload listener, so it is rebuilt whenever server resources
     * reload.
     */
    private static void onAddReloadListener(AddReloadListenerEvent event) {
        event.addListener(ArcadeSableBlueprintCache.INSTANCE);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // The host is started before the collision policy is first synchronized for the new
        // server.
        ArcadeServerHosts.start(event.getServer());
        ArcadeBodyImpactCollisionPolicy.synchronize(event.getServer());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Teardown resets the collision policy and clears this server's body attachments before
        // stopping its host.
        ArcadeBodyImpactCollisionPolicy.reset();
        ArcadeBodyRuntimeAttachmentService.clearServer(event.getServer());
        ArcadeServerHosts.stop(event.getServer());
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Hosts tick only when one exists for this server, but the collision policy is
        // synchronized on every tick regardless.
        ArcadeServerHosts.find(event.getServer()).ifPresent(ArcadeServerHost::tick);
        ArcadeBodyImpactCollisionPolicy.synchronize(event.getServer());
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ArcadeServerHosts.find(player.getServer()).ifPresent(host -> host.onPlayerConnected(player));
        }
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ArcadeServerHosts.find(player.getServer()).ifPresent(host -> host.onPlayerDisconnected(player));
        }
    }

    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawns after conquering the End are not forwarded to the host.
        if (event.getEntity() instanceof ServerPlayer player && !event.isEndConquered()) {
            ArcadeServerHosts.find(player.getServer()).ifPresent(host -> host.onPlayerRespawned(player));
        }
    }

    private static void onPlayerKilled(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer victim) {
            // The killer is recorded only when the damage source's entity is a player; any other
            // source leaves it empty.
            UUID killerPlayerId = null;
            if (event.getSource().getEntity() instanceof ServerPlayer killer) {
                killerPlayerId = killer.getUUID();
            }
            // Effectively final copy, so the lambda below can capture it.
            UUID finalKillerPlayerId = killerPlayerId;
            ArcadeServerHosts.find(victim.getServer()).ifPresent(host -> host.publish(new PlayerKilledFact(
                    victim.getUUID(),
                    Optional.ofNullable(finalKillerPlayerId),
                    Optional.empty()
            )));
        }
    }

    private static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Items are tried in order, and the first one that claims the click cancels the event;
            // later items never see that click.
            if (TerrainEditorItem.handleLeftClick(player, event.getHand(), event.getPos())) {
                event.setCanceled(true);
            } else if (TerrainSmootherItem.handleLeftClick(player, event.getHand(), event.getPos())) {
                event.setCanceled(true);
            } else if (ArenaConfigEditorItem.handleLeftClick(player, event.getHand(), event.getPos())) {
                event.setCanceled(true);
            }
        }
    }

    private static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Only server-side explosions are filtered; client-side ones are left untouched.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        String levelId = level.dimension().location().toString();
        Optional<ArcadeServerHost> host = ArcadeServerHosts.find(level.getServer());
        // With terrain damage disabled for this level, only blocks that resolve to a body stay in
        // the list, and nothing is recorded in this case.
        if (host.map(found -> found.isTerrainDamageDisabled(levelId)).orElse(false)) {
            event.getAffectedBlocks().removeIf(pos -> BlockBodyResolverServices.bodyId(level, pos).isEmpty());
            return;
        }
        // With the boundary off, every affected block breaks and is recorded.
        if (!TaovArcadeConfigs.SERVER.explosionBoundary.enabled()) {
            event.getAffectedBlocks().forEach(pos -> ArenaWorldMutationTracker.recordDestroyedBlock(level, pos));
            return;
        }
        boolean allowWithoutMatch = TaovArcadeConfigs.SERVER.explosionBoundary.allowBlockDamageWithoutMatch();
        boolean fullContain = TaovArcadeConfigs.SERVER.explosionBoundary.fullContain();
        // Without full containment, the decision rests on the explosion center alone: all blocks
        // break or none do. With no host, allowWithoutMatch decides.
        if (!fullContain) {
            Vec3 center = event.getExplosion().center();
            boolean allowed = host.map(found -> found.allowsArenaBoundedBlockDamage(
                    levelId,
                    center,
                    allowWithoutMatch,
                    false
            )).orElse(allowWithoutMatch);
            if (!allowed) {
                event.getAffectedBlocks().clear();
                return;
            }
            event.getAffectedBlocks().forEach(pos -> ArenaWorldMutationTracker.recordDestroyedBlock(level, pos));
            return;
        }
        // With full containment, an explosion whose whole radius lies inside the bounds keeps
        // every block without per-block checks.
        if (host.isPresent()
                && host.get().containsExplosionBounds(
                        levelId,
                        event.getExplosion().center(),
                        event.getExplosion().radius()
                )) {
            event.getAffectedBlocks().forEach(pos -> ArenaWorldMutationTracker.recordDestroyedBlock(level, pos));
            return;
        }
        // Otherwise each block is checked at its center, and true is passed as the last argument.
        // Rejected blocks are removed through the iterator, which keeps the list editable during
        // the walk.
        Iterator<BlockPos> iterator = event.getAffectedBlocks().iterator();
        while (iterator.hasNext()) {
            BlockPos position = iterator.next();
            boolean allowed = host.map(found -> found.allowsArenaBoundedBlockDamage(
                    levelId,
                    Vec3.atCenterOf(position),
                    allowWithoutMatch,
                    true
            )).orElse(allowWithoutMatch);
            if (!allowed) {
                iterator.remove();
            } else {
                ArenaWorldMutationTracker.recordDestroyedBlock(level, position);
            }
        }
    }

    private static void onBodyImpactBlockDestroy(ImpactBlockDestroyEvent event) {
        ServerLevel level = event.context().level();
        String levelId = level.dimension().location().toString();
        Optional<ArcadeServerHost> host = ArcadeServerHosts.find(level.getServer());
        // Disabled terrain damage cancels the impact's block destruction outright.
        if (host.map(found -> found.isTerrainDamageDisabled(levelId)).orElse(false)) {
            event.setCanceled(true);
            return;
        }
        // With the impact boundary enabled, the block center is checked using that boundary's own
        // config flags; with no host, allowBlockDamageWithoutMatch decides.
        if (TaovArcadeConfigs.SERVER.bodyImpactDestructionBoundary.enabled()) {
            boolean allowed = host.map(found -> found.allowsArenaBoundedBlockDamage(
                    levelId,
                    Vec3.atCenterOf(event.impact().worldBlock()),
                    TaovArcadeConfigs.SERVER.bodyImpactDestructionBoundary.allowBlockDamageWithoutMatch(),
                    TaovArcadeConfigs.SERVER.bodyImpactDestructionBoundary.fullContain()
            )).orElse(TaovArcadeConfigs.SERVER.bodyImpactDestructionBoundary.allowBlockDamageWithoutMatch());
            if (!allowed) {
                event.setCanceled(true);
                return;
            }
        }
        // Reached only when the destruction was not cancelled, so recorded blocks are the ones
        // that actually break.
        ArenaWorldMutationTracker.recordDestroyedBlock(level, event.impact().worldBlock());
    }

    private static void registerShaolibMunitionsPenetrationBoundaryIfPresent() {
        // Nothing is attempted when the optional munitions mod is absent.
        if (!ModList.get().isLoaded(SHAOLIB_MUNITIONS_MOD_ID)) {
            return;
        }
        try {
            // Invokes the static no-argument register method by reflection; a lookup, access or
            // linkage failure is logged and startup continues.
            Class.forName(SHAOLIB_MUNITIONS_PENETRATION_BOUNDARY_CLASS)
                    .getMethod("register")
                    .invoke(null);
        } catch (ReflectiveOperationException | LinkageError error) {
            TaovArcade.LOGGER.warn("Failed to register Shaolib-Munitions penetration boundary", error);
        }
    }
}
