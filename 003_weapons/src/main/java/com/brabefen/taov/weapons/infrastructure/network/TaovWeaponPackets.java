/*
 * Registers the weapons network payloads under version "1" and sends each received payload to the
 * game code that handles it. register hooks registerPayloads onto the mod event bus, and when
 * NeoForge posts the registration event, four serverbound and three clientbound payload types are
 * bound to their codecs and handlers. Serverbound handlers drop packets whose sender is not a
 * ServerPlayer and then defer the real work with enqueueWork. Clientbound handlers do nothing
 * outside the client distribution. sendNavalFireControlStatus is the one outbound helper, and it
 * pushes fire-control status to a single player.
 */
package com.brabefen.taov.weapons.infrastructure.network;

import com.brabefen.taov.weapons.content.autocannon.manager.SecondaryCannonManagerClientState;
import com.brabefen.taov.weapons.content.autocannon.manager.SecondaryCannonManagerSessions;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.navalfirecontrol.NavalFireControlLinks;
import com.brabefen.taov.weapons.content.navalfirecontrol.client.NavalFireControlClient;
import com.brabefen.taov.weapons.content.telemetry.TelemetryValueSnapshot;
import com.brabefen.taov.weapons.weaponhud.client.CannonMountHudClientCache;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static members, and the private constructor stops it from being instantiated.
 */
public final class TaovWeaponPackets {
    private TaovWeaponPackets() {
    }

    /**
     * Call this with the mod event bus during mod construction; no payload is registered by this
     * call itself, only later when RegisterPayloadHandlersEvent fires.
     */
    public static void register(@NotNull IEventBus modEventBus) {
        modEventBus.addListener(TaovWeaponPackets::registerPayloads);
    }

    /**
     * Wraps the block position, active flag, range and telemetry values in one status payload sent
     * only to this player; on the client it arrives at handleNavalFireControlStatus.
     */
    public static void sendNavalFireControlStatus(
            @NotNull ServerPlayer player,
            @NotNull BlockPos pos,
            boolean active,
            double range,
            @NotNull List<TelemetryValueSnapshot> values
    ) {
        PacketDistributor.sendToPlayer(player, new ClientboundNavalFireControlStatusPayload(pos, active, range, values));
    }

    private static void registerPayloads(@NotNull RegisterPayloadHandlersEvent event) {
        // Every payload below shares this version string, so changing it makes this channel
        // incompatible with peers that still register "1".
        PayloadRegistrar registrar = event.registrar("1");
        // playToServer binds a payload the client sends; playToClient, used further down, binds
        // one the server sends.
        registrar.playToServer(
                ServerboundCreativeMunitionConfigPayload.TYPE,
                ServerboundCreativeMunitionConfigPayload.STREAM_CODEC,
                TaovWeaponPackets::handleCreativeMunitionConfig
        );
        registrar.playToServer(
                ServerboundNavalFireControlInputPayload.TYPE,
                ServerboundNavalFireControlInputPayload.STREAM_CODEC,
                TaovWeaponPackets::handleNavalFireControlInput
        );
        registrar.playToClient(
                ClientboundNavalFireControlStatusPayload.TYPE,
                ClientboundNavalFireControlStatusPayload.STREAM_CODEC,
                TaovWeaponPackets::handleNavalFireControlStatus
        );
        registrar.playToServer(
                ServerboundSecondaryCannonManagerOpenPayload.TYPE,
                ServerboundSecondaryCannonManagerOpenPayload.STREAM_CODEC,
                TaovWeaponPackets::handleSecondaryCannonManagerOpen
        );
        registrar.playToServer(
                ServerboundSecondaryCannonManagerActionPayload.TYPE,
                ServerboundSecondaryCannonManagerActionPayload.STREAM_CODEC,
                TaovWeaponPackets::handleSecondaryCannonManagerAction
        );
        registrar.playToClient(
                ClientboundSecondaryCannonManagerViewPayload.TYPE,
                ClientboundSecondaryCannonManagerViewPayload.STREAM_CODEC,
                TaovWeaponPackets::handleSecondaryCannonManagerView
        );
        registrar.playToClient(
                ClientboundCannonMountOrdnancePayload.TYPE,
                ClientboundCannonMountOrdnancePayload.STREAM_CODEC,
                TaovWeaponPackets::handleCannonMountOrdnance
        );
    }

    private static void handleCreativeMunitionConfig(
            @NotNull ServerboundCreativeMunitionConfigPayload payload,
            @NotNull IPayloadContext context
    ) {
        // The pattern match both rejects contexts without a server-side player and captures the
        // typed player for the queued lambda.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // Payload handlers may run off the main thread, so the inventory access is queued onto the
        // main game thread.
        context.enqueueWork(() -> {
            ItemStack stack = player.getItemInHand(payload.hand());
            // The spec is written only if the hand named by the payload still holds a
            // CreativeMunitionItem; if the player switched items before the packet was processed,
            // nothing changes.
            if (!(stack.getItem() instanceof CreativeMunitionItem)) {
                return;
            }
            CreativeMunitionItem.writeSpec(stack, payload.spec());
            // The stack was changed in place, so the inventory is flagged as changed explicitly.
            player.getInventory().setChanged();
        });
    }

    private static void handleNavalFireControlInput(
            @NotNull ServerboundNavalFireControlInputPayload payload,
            @NotNull IPayloadContext context
    ) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // Input applies only when NavalFireControlLinks.active yields a fire control for this
        // player, otherwise the packet is ignored; the range up/down flags and mark mask are
        // passed on unchanged.
        context.enqueueWork(() -> NavalFireControlLinks.active(player).ifPresent(fireControl ->
                fireControl.applyClientInput(payload.rangeUp(), payload.rangeDown(), payload.markMask())
        ));
    }

    private static void handleNavalFireControlStatus(
            @NotNull ClientboundNavalFireControlStatusPayload payload,
            @NotNull IPayloadContext context
    ) {
        // Clientbound payloads are registered on both sides, so this guard keeps a dedicated
        // server from ever running the client-package code in the lambda.
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        context.enqueueWork(() -> NavalFireControlClient.acceptStatus(payload));
    }

    private static void handleSecondaryCannonManagerOpen(
            @NotNull ServerboundSecondaryCannonManagerOpenPayload payload,
            @NotNull IPayloadContext context
    ) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // Opens a manager session tied to the hand given in the payload.
        context.enqueueWork(() -> SecondaryCannonManagerSessions.open(player, payload.hand()));
    }

    private static void handleSecondaryCannonManagerAction(
            @NotNull ServerboundSecondaryCannonManagerActionPayload payload,
            @NotNull IPayloadContext context
    ) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // The whole payload is forwarded, so SecondaryCannonManagerSessions decides which action
        // fields matter.
        context.enqueueWork(() -> SecondaryCannonManagerSessions.action(player, payload));
    }

    private static void handleSecondaryCannonManagerView(
            @NotNull ClientboundSecondaryCannonManagerViewPayload payload,
            @NotNull IPayloadContext context
    ) {
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        // Only the view carried by the payload is stored in the client state, not the payload
        // itself.
        context.enqueueWork(() -> SecondaryCannonManagerClientState.accept(payload.view()));
    }

    private static void handleCannonMountOrdnance(
            @NotNull ClientboundCannonMountOrdnancePayload payload,
            @NotNull IPayloadContext context
    ) {
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        // Unlike the manager view, the whole payload is handed to the HUD cache.
        context.enqueueWork(() -> CannonMountHudClientCache.accept(payload));
    }
}
