/*
 * Wires this module's server-side services to NeoForge server lifecycle, tick and player events.
 * Each handler passes the server, the current tick count or the player's UUID to the matching
 * services. Startup starts the effect services, and each post-tick advances four services. Login
 * syncs the collision-ignore flag and sends a full cluster view, and a dimension change resends
 * that view. Logout drops per-player state, and server stop clears or stops everything.
 */
package com.brabefen.taov.core.foundation.server;

import com.brabefen.taov.core.blockactivity.BlockEventListenerService;
import com.brabefen.taov.core.foundation.runtime.sublevel.SubLevelCollisionIgnoreService;
import com.brabefen.taov.core.foundation.server.effect.TaovCoreEffectServices;
import com.brabefen.taov.core.physics.cluster.ServerClusterViewService;
import com.brabefen.taov.core.seatoptics.server.SeatOpticsRangeService;
import com.brabefen.taov.core.weaponhud.server.WeaponHudService;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class TaovCoreServerEvents {
    /**
     * Set on the first register call so later calls add no duplicate listeners.
     */
    private static boolean registered;

    private TaovCoreServerEvents() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // addListener with a method reference infers each event type from the handler's parameter
        // type.
        NeoForge.EVENT_BUS.addListener(TaovCoreServerEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(TaovCoreServerEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(TaovCoreServerEvents::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(TaovCoreServerEvents::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(TaovCoreServerEvents::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(TaovCoreServerEvents::onServerStopped);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        TaovCoreEffectServices.start(event.getServer());
    }

    /**
     * Uses the Post phase, so these services run after the server's own tick work, each receiving
     * the same tick count.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        TaovCoreEffectServices.tick(event.getServer(), event.getServer().getTickCount());
        BlockEventListenerService.tick(event.getServer(), event.getServer().getTickCount());
        WeaponHudService.tick(event.getServer(), event.getServer().getTickCount());
        ServerClusterViewService.tick(event.getServer(), event.getServer().getTickCount());
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Login sends the effective collision-ignore flag, so the client matches the server's
        // config and per-player set.
        if (event.getEntity() instanceof ServerPlayer player) {
            SubLevelCollisionIgnoreService.sync(player);
            ServerClusterViewService.sendFull(player);
        }
    }

    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerClusterViewService.sendFull(player);
        }
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops this player's collision opt-in and their per-player effect, HUD and
            // seat-optics state keyed by UUID.
            SubLevelCollisionIgnoreService.clear(player);
            TaovCoreEffectServices.closePlayer(player.getServer(), player.getUUID());
            WeaponHudService.clearPlayer(player.getServer(), player.getUUID());
            SeatOpticsRangeService.clearPlayer(player.getServer(), player.getUUID());
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // The static ignore set is cleared here, so a later server started in the same process,
        // such as an integrated server, begins with no opt-ins.
        SubLevelCollisionIgnoreService.clearAll();
        TaovCoreEffectServices.stop(event.getServer());
        BlockEventListenerService.stop(event.getServer());
        WeaponHudService.stop(event.getServer());
        SeatOpticsRangeService.stop(event.getServer());
        ServerClusterViewService.stop(event.getServer());
    }
}
