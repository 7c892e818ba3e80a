/*
 * Bootstraps the mod: NeoForge finds this class through its @Mod annotation and calls the
 * constructor with the mod event bus and container. The constructor then registers configs,
 * server-side services, network packets, a weapon HUD event type and commands in a fixed sequence.
 * Configs, packets and, on clients, the seat optics camera are handed the mod bus; the rest
 * register without it. Client-only hooks run only when the physical side is a client. The static
 * id helper places paths under this mod's namespace.
 */
package com.brabefen.taov.core;

import com.mojang.logging.LogUtils;
import com.brabefen.taov.core.blockactivity.BlockEventListenerService;
import com.brabefen.taov.core.config.TaovCoreConfigs;
import com.brabefen.taov.core.firecontrol.TargetingProfileReloadListener;
import com.brabefen.taov.core.foundation.client.SubLevelCollisionIgnoreClientState;
import com.brabefen.taov.core.foundation.client.TaovCoreClient;
import com.brabefen.taov.core.foundation.command.TaovCoreCommands;
import com.brabefen.taov.core.foundation.network.TaovCorePackets;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockNetworkService;
import com.brabefen.taov.core.foundation.runtime.collision.impact.ImpactDestructionService;
import com.brabefen.taov.core.foundation.runtime.sable.TaovCoreSableForceLoadTickets;
import com.brabefen.taov.core.foundation.server.TaovCoreServerEvents;
import com.brabefen.taov.core.physics.cluster.ServerClusterViewService;
import com.brabefen.taov.core.seatoptics.SeatOpticsRangeResultEvent;
import com.brabefen.taov.core.seatoptics.client.SeatOpticsCameraRuntime;
import com.brabefen.taov.core.targetingactivity.TargetingActivityHandlers;
import com.brabefen.taov.core.weaponhud.WeaponHudEventTypes;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(TaovCore.MOD_ID)
public final class TaovCore {
    /**
     * Namespace used for every ResourceLocation built by id.
     */
    public static final String MOD_ID = "taov_core";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TaovCore(final IEventBus modEventBus, final ModContainer modContainer) {
        TaovCoreConfigs.register(modContainer, modEventBus);
        BlockEventListenerService.register();
        TargetingActivityHandlers.registerEventListener();
        TaovCoreSableForceLoadTickets.register();
        BodyBlockNetworkService.register();
        ImpactDestructionService.register();
        ServerClusterViewService.register();
        TaovCorePackets.register(modEventBus);
        TaovCoreServerEvents.register();
        TargetingProfileReloadListener.register();
        WeaponHudEventTypes.register(SeatOpticsRangeResultEvent.TYPE);
        TaovCoreCommands.registerEvents();
        // Gate on the physical distribution so client-only registrations do not run on a dedicated
        // server.
        if (FMLEnvironment.dist.isClient()) {
            SeatOpticsCameraRuntime.register(modEventBus);
            TaovCoreClient.registerCompat();
            SubLevelCollisionIgnoreClientState.registerEvents();
        }
    }

    /**
     * Example: id("turret") gives taov_core:turret; the path must use only characters that
     * ResourceLocation accepts.
     */
    public static ResourceLocation id(final String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
