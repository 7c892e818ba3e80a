/*
 * Handles the client side of the secondary cannon manager screen: the open key and the lifetime of
 * each session. register() hooks a key mapping and a per-tick handler. Each tick, a press of the
 * open key while holding a bound manager item sends an open request to the server. Once a view is
 * present in SecondaryCannonManagerClientState, the handler watches for its screen and sends a
 * close action when the screen is gone or never appeared. The static flags track this cycle of
 * request, view and screen.
 */
package com.brabefen.taov.weapons.content.autocannon.manager;

import com.mojang.blaze3d.platform.InputConstants;
import com.brabefen.taov.weapons.infrastructure.network.ServerboundSecondaryCannonManagerActionPayload;
import com.brabefen.taov.weapons.infrastructure.network.ServerboundSecondaryCannonManagerOpenPayload;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public final class SecondaryCannonManagerClient {
    private static final UUID NO_CONTROLLER = new UUID(0L, 0L);
    private static final KeyMapping OPEN = new KeyMapping(
            "key.taov_weapons.secondary_cannon_manager.open",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_LALT,
            "key.categories.taov_weapons"
    );
    /**
     * Keeps a second register call from adding the listeners twice.
     */
    private static boolean registered;
    /**
     * requested marks an open request in flight, and requestTicks counts its age so an unanswered
     * request stops blocking new ones.
     */
    private static boolean requested;
    /**
     * screenSeen records that the active session's screen has been shown at least once.
     */
    private static boolean screenSeen;
    private static int requestTicks;
    private static int activeWithoutScreenTicks;

    private SecondaryCannonManagerClient() {
    }

    public static void register(@NotNull IEventBus modEventBus) {
        if (registered) {
            return;
        }
        registered = true;
        modEventBus.addListener(SecondaryCannonManagerClient::registerKeys);
        NeoForge.EVENT_BUS.addListener(SecondaryCannonManagerClient::clientTick);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
    }

    private static void clientTick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        // With no player, for example after leaving a world, all session and cache state is
        // dropped.
        if (player == null) {
            resetLifecycle();
            SecondaryCannonManagerClientState.clearAll();
            return;
        }
        var pressed = false;
        // Draining every queued click turns several presses in one tick into one, and stops clicks
        // from piling up while a session is active.
        while (OPEN.consumeClick()) {
            pressed = true;
        }
        var active = SecondaryCannonManagerClientState.view();
        if (active != null) {
            requested = false;
            requestTicks = 0;
            // Close the session once its screen has gone away, or if no screen shows up within 20 ticks.
            if (minecraft.screen != null) {
                screenSeen = true;
                activeWithoutScreenTicks = 0;
            } else if (screenSeen || ++activeWithoutScreenTicks > 20) {
                close(active);
                resetLifecycle();
            }
            return;
        }
        screenSeen = false;
        activeWithoutScreenTicks = 0;
        // A request that gets no view within 20 ticks is dropped so the key works again.
        if (requested && ++requestTicks > 20) {
            requested = false;
            requestTicks = 0;
        }
        // A press is ignored while a request is pending or any screen is open.
        if (!pressed || requested || minecraft.screen != null) {
            return;
        }
        var hand = heldManagerHand(player);
        // Only a bound manager item can open the screen; the main hand is checked before the off
        // hand.
        if (hand == null || SecondaryCannonClusterManagerItem.binding(player.getItemInHand(hand)).isEmpty()) {
            return;
        }
        requested = true;
        requestTicks = 0;
        PacketDistributor.sendToServer(new ServerboundSecondaryCannonManagerOpenPayload(hand));
    }

    private static void resetLifecycle() {
        requested = false;
        screenSeen = false;
        requestTicks = 0;
        activeWithoutScreenTicks = 0;
    }

    /**
     * Ends the session on the server by its token, then clears the local view but keeps the
     * per-key caches for the next opening.
     */
    private static void close(SecondaryCannonManagerView active) {
        PacketDistributor.sendToServer(new ServerboundSecondaryCannonManagerActionPayload(
                active.token(),
                ServerboundSecondaryCannonManagerActionPayload.Action.CLOSE,
                NO_CONTROLLER,
                0L
        ));
        SecondaryCannonManagerClientState.closeSession();
    }

    private static InteractionHand heldManagerHand(LocalPlayer player) {
        if (player.getMainHandItem().getItem() instanceof SecondaryCannonClusterManagerItem) {
            return InteractionHand.MAIN_HAND;
        }
        if (player.getOffhandItem().getItem() instanceof SecondaryCannonClusterManagerItem) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }
}
