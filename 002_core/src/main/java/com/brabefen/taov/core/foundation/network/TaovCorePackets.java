/*
 * Wires this mod's network channel: it hooks payload registration onto the mod event bus, declares
 * each payload type with its codec and direction, and routes each received payload to the client
 * or server service that owns that feature. Every handler does its work through
 * context.enqueueWork, so the services run on the main game thread rather than on the network
 * thread that decoded the payload. Clientbound handlers only enqueue when running on a physical
 * client, and serverbound handlers only enqueue when the sender resolves to a ServerPlayer. The
 * send helpers let server code push an update to a single player without touching
 * PacketDistributor directly.
 */
package com.brabefen.taov.core.foundation.network;

import com.brabefen.taov.core.foundation.client.SubLevelCollisionIgnoreClientState;
import com.brabefen.taov.core.foundation.client.effect.BodyOutlineClientService;
import com.brabefen.taov.core.foundation.client.effect.SmokeCloudClientService;
import com.brabefen.taov.core.physics.cluster.ClientClusterViewService;
import com.brabefen.taov.core.physics.cluster.ServerClusterViewService;
import com.brabefen.taov.core.physics.cluster.network.ClientboundClusterViewDeltaPayload;
import com.brabefen.taov.core.physics.cluster.network.ClientboundClusterViewFullChunkPayload;
import com.brabefen.taov.core.physics.cluster.network.ServerboundClusterViewResyncPayload;
import com.brabefen.taov.core.seatoptics.client.SeatOpticsClientService;
import com.brabefen.taov.core.seatoptics.network.ClientboundSeatOpticsSnapshotPayload;
import com.brabefen.taov.core.seatoptics.network.ServerboundSeatOpticsRangeRequestPayload;
import com.brabefen.taov.core.seatoptics.server.SeatOpticsRangeService;
import com.brabefen.taov.core.weaponhud.client.WeaponHudClientRuntime;
import com.brabefen.taov.core.weaponhud.network.ClientboundWeaponHudEventPayload;
import com.brabefen.taov.core.weaponhud.network.ClientboundWeaponHudSessionPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TaovCorePackets {

    private TaovCorePackets() {
    }

    /**
     * Call this with the mod event bus before payload registration runs; a listener added after
     * the event has fired never sees it, and none of the payloads below would then be registered.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(TaovCorePackets::registerPayloads);
    }

    /**
     * Sends only to the given player; the client stores the flag in
     * SubLevelCollisionIgnoreClientState when handleSubLevelCollisionIgnore runs.
     */
    public static void sendSubLevelCollisionIgnore(ServerPlayer player, boolean ignored) {
        PacketDistributor.sendToPlayer(player, new ClientboundSubLevelCollisionIgnorePayload(ignored));
    }

    /**
     * Like the other send helpers, this targets one player and passes the caller-built payload
     * through unchanged.
     */
    public static void sendBodyOutlineReveal(ServerPlayer player, ClientboundBodyOutlineRevealPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendBodyBlockOutlineReveal(ServerPlayer player, ClientboundBodyBlockOutlineRevealPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Smoke cloud add and remove are separate payload types, each with its own handler feeding
     * SmokeCloudClientService.
     */
    public static void sendSmokeCloudAdd(ServerPlayer player, ClientboundSmokeCloudAddPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendSmokeCloudRemove(ServerPlayer player, ClientboundSmokeCloudRemovePayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Runs when NeoForge fires the registration event. Each playToClient or playToServer call
     * binds a payload type to its stream codec and to the handler invoked on the receiving side,
     * and the direction chosen here decides which side may receive that payload.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string is compared between client and server during channel negotiation;
        // changing it makes peers that still register the old string incompatible.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(
                ClientboundSubLevelCollisionIgnorePayload.TYPE,
                ClientboundSubLevelCollisionIgnorePayload.STREAM_CODEC,
                TaovCorePackets::handleSubLevelCollisionIgnore
        );
        registrar.playToClient(
                ClientboundBodyOutlineRevealPayload.TYPE,
                ClientboundBodyOutlineRevealPayload.STREAM_CODEC,
                TaovCorePackets::handleBodyOutlineReveal
        );
        registrar.playToClient(
                ClientboundBodyBlockOutlineRevealPayload.TYPE,
                ClientboundBodyBlockOutlineRevealPayload.STREAM_CODEC,
                TaovCorePackets::handleBodyBlockOutlineReveal
        );
        registrar.playToClient(
                ClientboundSmokeCloudAddPayload.TYPE,
                ClientboundSmokeCloudAddPayload.STREAM_CODEC,
                TaovCorePackets::handleSmokeCloudAdd
        );
        registrar.playToClient(
                ClientboundSmokeCloudRemovePayload.TYPE,
                ClientboundSmokeCloudRemovePayload.STREAM_CODEC,
                TaovCorePackets::handleSmokeCloudRemove
        );
        // The weapon HUD session payload is consumed by two client services; see
        // handleWeaponHudSession.
        registrar.playToClient(
                ClientboundWeaponHudSessionPayload.TYPE,
                ClientboundWeaponHudSessionPayload.STREAM_CODEC,
                TaovCorePackets::handleWeaponHudSession
        );
        registrar.playToClient(
                ClientboundWeaponHudEventPayload.TYPE,
                ClientboundWeaponHudEventPayload.STREAM_CODEC,
                TaovCorePackets::handleWeaponHudEvent
        );
        registrar.playToClient(
                ClientboundSeatOpticsSnapshotPayload.TYPE,
                ClientboundSeatOpticsSnapshotPayload.STREAM_CODEC,
                TaovCorePackets::handleSeatOpticsSnapshot
        );
        // Serverbound counterpart of the seat optics snapshot above, handled on the server by
        // SeatOpticsRangeService.
        registrar.playToServer(
                ServerboundSeatOpticsRangeRequestPayload.TYPE,
                ServerboundSeatOpticsRangeRequestPayload.STREAM_CODEC,
                TaovCorePackets::handleSeatOpticsRangeRequest
        );
        // Cluster view sync uses three payloads: a full chunk, incremental deltas, and a
        // serverbound resync request that makes the server send the full view again to that
        // player.
        registrar.playToClient(
                ClientboundClusterViewFullChunkPayload.TYPE,
                ClientboundClusterViewFullChunkPayload.STREAM_CODEC,
                TaovCorePackets::handleClusterViewFullChunk
        );
        registrar.playToClient(
                ClientboundClusterViewDeltaPayload.TYPE,
                ClientboundClusterViewDeltaPayload.STREAM_CODEC,
                TaovCorePackets::handleClusterViewDelta
        );
        registrar.playToServer(
                ServerboundClusterViewResyncPayload.TYPE,
                ServerboundClusterViewResyncPayload.STREAM_CODEC,
                TaovCorePackets::handleClusterViewResync
        );
    }

    /**
     * The dist check keeps this client-only state class from being reached on a dedicated server,
     * and only the enqueued lambda touches it, so the update runs on the main client thread.
     */
    private static void handleSubLevelCollisionIgnore(ClientboundSubLevelCollisionIgnorePayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> SubLevelCollisionIgnoreClientState.setIgnored(payload.ignored()));
        }
    }

    /**
     * Plain and per-block outline reveals both end in BodyOutlineClientService.accept, which takes
     * each payload type separately.
     */
    private static void handleBodyOutlineReveal(ClientboundBodyOutlineRevealPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> BodyOutlineClientService.accept(payload));
        }
    }

    private static void handleBodyBlockOutlineReveal(ClientboundBodyBlockOutlineRevealPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> BodyOutlineClientService.accept(payload));
        }
    }

    private static void handleSmokeCloudAdd(ClientboundSmokeCloudAddPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> SmokeCloudClientService.acceptAdd(payload));
        }
    }

    private static void handleSmokeCloudRemove(ClientboundSmokeCloudRemovePayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> SmokeCloudClientService.acceptRemove(payload));
        }
    }

    /**
     * Both services receive the same session payload inside one enqueued task, so
     * WeaponHudClientRuntime always sees it before SeatOpticsClientService and no other
     * main-thread work runs between the two updates.
     */
    private static void handleWeaponHudSession(ClientboundWeaponHudSessionPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> {
                WeaponHudClientRuntime.accept(payload);
                SeatOpticsClientService.acceptSession(payload);
            });
        }
    }

    private static void handleWeaponHudEvent(ClientboundWeaponHudEventPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> WeaponHudClientRuntime.accept(payload));
        }
    }

    private static void handleSeatOpticsSnapshot(ClientboundSeatOpticsSnapshotPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> SeatOpticsClientService.acceptSnapshot(payload));
        }
    }

    /**
     * Serverbound handlers check the sender instead of the dist: only a ServerPlayer sender is
     * handed to the service, and any other request is dropped.
     */
    private static void handleSeatOpticsRangeRequest(ServerboundSeatOpticsRangeRequestPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> SeatOpticsRangeService.handle(player, payload));
        }
    }

    /**
     * Full chunks and deltas both go to ClientClusterViewService.accept, which is chosen by
     * payload type.
     */
    private static void handleClusterViewFullChunk(ClientboundClusterViewFullChunkPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> ClientClusterViewService.accept(payload));
        }
    }

    private static void handleClusterViewDelta(ClientboundClusterViewDeltaPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> ClientClusterViewService.accept(payload));
        }
    }

    /**
     * No field of the resync payload is read here; receiving it simply triggers a fresh full send
     * of the cluster view to the requesting player.
     */
    private static void handleClusterViewResync(ServerboundClusterViewResyncPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> ServerClusterViewService.sendFull(player));
        }
    }
}
