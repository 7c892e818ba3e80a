/*
 * Acts as the client entry point that wires the core's client services into the NeoForge event bus
 * once. It registers each service's own events, a shared post-tick callback that advances them,
 * and a logout callback that clears their state. JourneyMap-backed terrain map sources are added
 * only when that mod is loaded.
 */
package com.brabefen.taov.core.foundation.client;

import com.brabefen.taov.core.foundation.client.command.SmokeCloudClientCommands;
import com.brabefen.taov.core.foundation.client.effect.BodyOutlineClientService;
import com.brabefen.taov.core.foundation.client.effect.SmokeCloudClientService;
import com.brabefen.taov.core.foundation.client.minimap.ClientTerrainMapSources;
import com.brabefen.taov.core.foundation.client.minimap.JourneyMapTerrainMapSource;
import com.brabefen.taov.core.physics.cluster.ClientClusterViewService;
import com.brabefen.taov.core.seatoptics.client.SeatOpticsCameraRuntime;
import com.brabefen.taov.core.seatoptics.client.SeatOpticsClientService;
import com.brabefen.taov.core.weaponhud.client.WeaponHudClientRuntime;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class TaovCoreClient {
    private static final String JOURNEY_MAP_MOD_ID = "journeymap";

    private static boolean registered;


    private TaovCoreClient() {
    }

    public static void registerCompat() {
        // This guard turns repeated calls into no-ops, so no listener is added twice.
        if (registered) {
            return;
        }
        registered = true;
        BodyOutlineClientService.registerEvents();
        SmokeCloudClientService.registerEvents();
        SmokeCloudClientCommands.registerEvents();
        WeaponHudClientRuntime.registerEvents();
        NeoForge.EVENT_BUS.addListener(TaovCoreClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(TaovCoreClient::onLoggingOut);


        // The JourneyMap method references sit inside this branch, so the snapshot and
        // area-request providers are registered only when the mod is present.
        if (ModList.get().isLoaded(JOURNEY_MAP_MOD_ID)) {
            ClientTerrainMapSources.register(JourneyMapTerrainMapSource::snapshot);
            ClientTerrainMapSources.registerAreaRequester(JourneyMapTerrainMapSource::requestVisibleArea);
        }
    }


    /**
     * Runs after every client tick and advances the services in this fixed order, starting with
     * cluster views.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        ClientClusterViewService.clientTick();
        BodyOutlineClientService.clientTick();
        SmokeCloudClientService.clientTick();
        WeaponHudClientRuntime.clientTick();
        SeatOpticsCameraRuntime.clientTick();
    }

    /**
     * Drops per-world client state on logout, including the seat optics service, which is reset
     * here but is not ticked.
     */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BodyOutlineClientService.clear();
        SmokeCloudClientService.clear();
        WeaponHudClientRuntime.clear();
        SeatOpticsClientService.resetForWorldUnload();
        SeatOpticsCameraRuntime.resetForWorldUnload();
        ClientClusterViewService.clear();
    }
}
