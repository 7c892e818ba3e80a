/*
 * Declares every arcade network payload and routes each one to its handler. register hooks
 * registerPayloads into the mod event bus, and registerPayloads binds each payload type to a
 * stream codec, a direction and a handler when the registration event fires. Client-bound handlers
 * act only on the client distribution and pass the payload to a client-side cache or service.
 * Server-bound handlers act only when the sender is a ServerPlayer, and they forward either to the
 * arcade host for that player's server or to the matching item in the hand the payload names. The
 * send helpers push client-bound payloads from server code.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.content.editing.ArenaConfigEditorItem;
import com.brabefen.taov.arcade.content.editing.TerrainEditorItem;
import com.brabefen.taov.arcade.content.editing.TerrainSmootherItem;
import com.brabefen.taov.arcade.content.mount.ArcadeSeatLinkerItem;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientBlueprintPreviewCache;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientBodyPoseCache;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSeatViewBindingService;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSession;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeCrosshairWidgetClientService;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeSeatCameraRuntime;
import com.brabefen.taov.arcade.infrastructure.client.BodyClusterRelocatorClientStatus;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeSeatRangefinderService;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandReply;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventEnvelope;
import com.brabefen.taov.arcade.runtime.view.ViewPatch;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ArcadePackets {
    private ArcadePackets() {
    }

    /**
     * No payload is registered here; registration happens later, when the mod bus fires
     * RegisterPayloadHandlersEvent.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(ArcadePackets::registerPayloads);
    }

    /**
     * The player is looked up by UUID, so a patch for a player who is not online is dropped
     * without error.
     */
    public static void sendViewPatch(MinecraftServer server, UUID playerId, ViewPatch patch) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new ClientboundArcadeViewPatchPayload(patch));
        }
    }

    public static void sendUiEvent(MinecraftServer server, UUID playerId, ClientUiEventEnvelope event) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new ClientboundArcadeUiEventPayload(event));
        }
    }

    /**
     * These helpers take an already resolved player and send the prebuilt payload unchanged; null
     * checks are left to the caller.
     */
    public static void sendBodyPoseSnapshot(ServerPlayer player, ClientboundArcadeBodyPoseSnapshotPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendSeatViewBinding(ServerPlayer player, ClientboundSeatViewBindingHeartbeatPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendCrosshairWidget(ServerPlayer player, ClientboundArcadeCrosshairWidgetPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendBlueprintPreviews(ServerPlayer player, ClientboundArcadeBlueprintPreviewsPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this one version string.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(
                ClientboundArcadeViewPatchPayload.TYPE,
                ClientboundArcadeViewPatchPayload.STREAM_CODEC,
                ArcadePackets::handleViewPatch
        );
        registrar.playToClient(
                ClientboundArcadeUiEventPayload.TYPE,
                ClientboundArcadeUiEventPayload.STREAM_CODEC,
                ArcadePackets::handleUiEvent
        );
        registrar.playToClient(
                ClientboundArcadeBodyPoseSnapshotPayload.TYPE,
                ClientboundArcadeBodyPoseSnapshotPayload.STREAM_CODEC,
                ArcadePackets::handleBodyPoseSnapshot
        );
        registrar.playToClient(
                ClientboundSeatViewBindingHeartbeatPayload.TYPE,
                ClientboundSeatViewBindingHeartbeatPayload.STREAM_CODEC,
                ArcadePackets::handleSeatViewBindingHeartbeat
        );
        registrar.playToClient(
                ClientboundSeatRangefinderResultPayload.TYPE,
                ClientboundSeatRangefinderResultPayload.STREAM_CODEC,
                ArcadePackets::handleSeatRangefinderResult
        );
        // The probe is registered in both directions using two overloads of
        // handleBodyClusterRelocatorProbe, and each lambda resolves to the overload that matches
        // its payload type.
        registrar.playToClient(
                ClientboundBodyClusterRelocatorProbePayload.TYPE,
                ClientboundBodyClusterRelocatorProbePayload.STREAM_CODEC,
                (payload, context) -> handleBodyClusterRelocatorProbe(payload, context)
        );
        registrar.playToClient(
                ClientboundArcadeCrosshairWidgetPayload.TYPE,
                ClientboundArcadeCrosshairWidgetPayload.STREAM_CODEC,
                ArcadePackets::handleCrosshairWidget
        );
        registrar.playToClient(
                ClientboundArcadeBlueprintPreviewsPayload.TYPE,
                ClientboundArcadeBlueprintPreviewsPayload.STREAM_CODEC,
                ArcadePackets::handleBlueprintPreviews
        );
        registrar.playToServer(
                ServerboundArcadeViewScopesPayload.TYPE,
                ServerboundArcadeViewScopesPayload.STREAM_CODEC,
                ArcadePackets::handleViewScopes
        );
        registrar.playToServer(
                ServerboundArcadeClientCommandPayload.TYPE,
                ServerboundArcadeClientCommandPayload.STREAM_CODEC,
                ArcadePackets::handleClientCommand
        );
        registrar.playToServer(
                ServerboundSeatLinkerConfigPayload.TYPE,
                ServerboundSeatLinkerConfigPayload.STREAM_CODEC,
                ArcadePackets::handleSeatLinkerConfig
        );
        registrar.playToServer(
                ServerboundArcadeBodyPoseSubscriptionPayload.TYPE,
                ServerboundArcadeBodyPoseSubscriptionPayload.STREAM_CODEC,
                ArcadePackets::handleBodyPoseSubscription
        );
        registrar.playToServer(
                ServerboundArcadeQuickMountPayload.TYPE,
                ServerboundArcadeQuickMountPayload.STREAM_CODEC,
                ArcadePackets::handleQuickMount
        );
        registrar.playToServer(
                ServerboundSeatRangefinderRequestPayload.TYPE,
                ServerboundSeatRangefinderRequestPayload.STREAM_CODEC,
                ArcadePackets::handleSeatRangefinderRequest
        );
        registrar.playToServer(
                ServerboundTerrainEditorConfigPayload.TYPE,
                ServerboundTerrainEditorConfigPayload.STREAM_CODEC,
                ArcadePackets::handleTerrainEditorConfig
        );
        registrar.playToServer(
                ServerboundTerrainSmootherConfigPayload.TYPE,
                ServerboundTerrainSmootherConfigPayload.STREAM_CODEC,
                ArcadePackets::handleTerrainSmootherConfig
        );
        registrar.playToServer(
                ServerboundArenaEditorPayload.TYPE,
                ServerboundArenaEditorPayload.STREAM_CODEC,
                ArcadePackets::handleArenaEditor
        );
        registrar.playToServer(
                ServerboundArenaEditorImportPayload.TYPE,
                ServerboundArenaEditorImportPayload.STREAM_CODEC,
                ArcadePackets::handleArenaEditorImport
        );
        registrar.playToServer(
                ServerboundBodyClusterRelocatorProbePayload.TYPE,
                ServerboundBodyClusterRelocatorProbePayload.STREAM_CODEC,
                (payload, context) -> handleBodyClusterRelocatorProbe(payload, context)
        );
    }

    private static void handleViewPatch(ClientboundArcadeViewPatchPayload payload, IPayloadContext context) {
        // The dist check keeps client-only classes such as ArcadeClientSession from being touched
        // on a dedicated server. The update itself runs through the context's enqueueWork.
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> ArcadeClientSession.accept(payload.patch()));
        }
    }

    private static void handleUiEvent(ClientboundArcadeUiEventPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> ArcadeClientSession.acceptUiEvent(payload.event()));
        }
    }

    private static void handleBodyPoseSnapshot(ClientboundArcadeBodyPoseSnapshotPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> ArcadeClientBodyPoseCache.accept(payload));
        }
    }

    private static void handleSeatViewBindingHeartbeat(ClientboundSeatViewBindingHeartbeatPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> ArcadeClientSeatViewBindingService.accept(payload));
        }
    }

    private static void handleSeatRangefinderResult(ClientboundSeatRangefinderResultPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> ArcadeSeatCameraRuntime.acceptRangefinderResult(payload));
        }
    }

    private static void handleBodyClusterRelocatorProbe(ClientboundBodyClusterRelocatorProbePayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> BodyClusterRelocatorClientStatus.accept(payload));
        }
    }

    private static void handleCrosshairWidget(ClientboundArcadeCrosshairWidgetPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> ArcadeCrosshairWidgetClientService.accept(payload));
        }
    }

    private static void handleBlueprintPreviews(ClientboundArcadeBlueprintPreviewsPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> ArcadeClientBlueprintPreviewCache.accept(payload));
        }
    }

    private static void handleViewScopes(ServerboundArcadeViewScopesPayload payload, IPayloadContext context) {
        // Payloads whose context player is not a ServerPlayer are ignored.
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> ArcadeServerHosts.find(player.getServer()).ifPresent(host -> {
                // The scopes are stored first so that the session sync that follows already
                // reflects them.
                host.sessions().requestScopes(player.getUUID(), payload.scopes());
                host.syncSession(player.getUUID());
            }));
        }
    }

    private static void handleClientCommand(ServerboundArcadeClientCommandPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> ArcadeServerHosts.find(player.getServer()).ifPresent(host -> {
                ClientCommandReply reply = host.handleClientCommand(player.getUUID(), payload.envelope());
                // For outcome X, reply message "m" becomes "[Arcade v4] X: m", and a blank message
                // becomes just "[Arcade v4] X".
                String message = reply.message().isBlank()
                        ? reply.outcome().name()
                        : reply.outcome().name() + ": " + reply.message();
                player.sendSystemMessage(Component.literal("[Arcade v4] " + message));
            }));
        }
    }

    private static void handleSeatLinkerConfig(ServerboundSeatLinkerConfigPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> {
                // The hand named in the payload is checked again when the work runs. If that hand
                // no longer holds a seat linker, the config is dropped without feedback.
                ItemStack stack = player.getItemInHand(payload.hand());
                if (!(stack.getItem() instanceof ArcadeSeatLinkerItem)) {
                    return;
                }
                ArcadeSeatLinkerItem.writeConfig(stack, new ArcadeSeatLinkerItem.LinkerConfig(
                        payload.selectedSeatTag(),
                        payload.mode(),
                        payload.editStep(),
                        payload.originOffsetX(),
                        payload.originOffsetY(),
                        payload.originOffsetZ(),
                        payload.cameraRadius(),
                        payload.fallbackDirection()
                ));
                // The config was written into the stack in place, so the inventory is flagged as
                // changed.
                player.getInventory().setChanged();
                // Only one kind of feedback follows. Either the draft is applied as a seat view,
                // or a "config saved" text is shown in the action bar, which the true flag
                // selects.
                if (payload.applySeatView()) {
                    ArcadeSeatLinkerItem.applySeatViewDraft(stack, player);
                } else {
                    player.displayClientMessage(TaovArcade.UI_TEXT.text("seat_linker.message.config_saved").withStyle(ChatFormatting.AQUA), true);
                }
            });
        }
    }

    private static void handleBodyPoseSubscription(ServerboundArcadeBodyPoseSubscriptionPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // The payload's body ids are passed to setSubscriptions for this player, and nothing
            // happens when no arcade host exists.
            context.enqueueWork(() -> ArcadeServerHosts.find(player.getServer())
                    .ifPresent(host -> host.bodyPoseSubscriptions()
                            .setSubscriptions(player.getUUID(), payload.bodyIds())));
        }
    }

    private static void handleQuickMount(ServerboundArcadeQuickMountPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> ArcadeServerHosts.find(player.getServer()).ifPresentOrElse(host -> {
                PortResult result = host.quickMount(player);
                // A failed mount always shows its message, even a blank one. A successful mount
                // shows a message only when it is non-blank.
                if (!result.successful() || !result.message().isBlank()) {
                    player.displayClientMessage(Component.literal(result.message()), true);
                }
            }, () -> player.displayClientMessage(Component.literal("Arcade runtime is not active"), true)));
        }
    }

    private static void handleSeatRangefinderRequest(ServerboundSeatRangefinderRequestPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Lookup, checks and the reply are all left to ArcadeSeatRangefinderService.
            context.enqueueWork(() -> ArcadeSeatRangefinderService.handle(player, payload));
        }
    }

    private static void handleTerrainEditorConfig(ServerboundTerrainEditorConfigPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> {
                ItemStack stack = player.getItemInHand(payload.hand());
                // Same guard as the other item handlers: a draft only reaches a stack that
                // currently holds the matching editor item.
                if (!(stack.getItem() instanceof TerrainEditorItem)) {
                    return;
                }
                TerrainEditorItem.writeDraft(stack, payload.draft());
                player.getInventory().setChanged();
            });
        }
    }

    private static void handleTerrainSmootherConfig(ServerboundTerrainSmootherConfigPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> {
                ItemStack stack = player.getItemInHand(payload.hand());
                // Same guard as the terrain editor, but against TerrainSmootherItem.
                if (!(stack.getItem() instanceof TerrainSmootherItem)) {
                    return;
                }
                TerrainSmootherItem.writeDraft(stack, payload.draft());
                player.getInventory().setChanged();
            });
        }
    }

    private static void handleArenaEditor(ServerboundArenaEditorPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> {
                ItemStack stack = player.getItemInHand(payload.hand());
                if (!(stack.getItem() instanceof ArenaConfigEditorItem)) {
                    return;
                }
                // The draft is written into the stack before saveDraft runs, so the save is handed
                // a stack that already carries the new draft.
                ArenaConfigEditorItem.writeDraft(stack, payload.draft());
                player.getInventory().setChanged();
                // When apply is false, the draft is only kept on the item and nothing is saved.
                if (payload.apply()) {
                    ArenaConfigEditorItem.saveDraft(stack, player);
                }
            });
        }
    }

    private static void handleArenaEditorImport(ServerboundArenaEditorImportPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> {
                ItemStack stack = player.getItemInHand(payload.hand());
                if (!(stack.getItem() instanceof ArenaConfigEditorItem)) {
                    return;
                }
                // The stack, the player and the requested config name are passed to importDraft.
                ArenaConfigEditorItem.importDraft(stack, player, payload.configName());
            });
        }
    }

    private static void handleBodyClusterRelocatorProbe(ServerboundBodyClusterRelocatorProbePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> {
                // Availability is false when no arcade host exists. Otherwise hasResolvableBody
                // decides it for this player.
                boolean available = ArcadeServerHosts.find(player.getServer())
                        .map(host -> host.bodyClusterRelocations().hasResolvableBody(player))
                        .orElse(false);
                // A reply is sent to the requesting player on every probe, including the false
                // case, so the client always receives an answer to its probe.
                PacketDistributor.sendToPlayer(player, new ClientboundBodyClusterRelocatorProbePayload(available));
            });
        }
    }
}
