/*
 * Holds at most one seat view binding heartbeat from the server, and keeps it only while it still
 * describes where the local player sits. accept stores a heartbeat only when the current
 * dimension's id string equals the payload's levelId and the player's vehicle stands at
 * seatTargetPos. The stored heartbeat expires at the current game time plus its ttl. clientTick,
 * which active also calls, drops the binding once it has expired or the player has left that seat;
 * each accepted heartbeat replaces the previous one.
 */
package com.brabefen.taov.arcade.infrastructure.client;

import com.brabefen.taov.arcade.infrastructure.network.ClientboundSeatViewBindingHeartbeatPayload;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

public final class ArcadeClientSeatViewBindingService {
    private static ActiveBinding activeBinding;

    private ArcadeClientSeatViewBindingService() {
    }

    public static void accept(@NotNull ClientboundSeatViewBindingHeartbeatPayload payload) {
        if (!matchesCurrentSeat(payload)) {
            return;
        }
        // Example: game time 1000 with a ttl of 20 gives an expiry of 1020; the binding is still
        // active at tick 1020 and dropped at 1021.
        activeBinding = new ActiveBinding(payload, gameTime() + payload.ttlTicks());
    }

    public static @NotNull Optional<ClientboundSeatViewBindingHeartbeatPayload> active() {
        // Pruning here means a caller never receives an expired or mismatched binding, even
        // between client ticks.
        clientTick();
        return Optional.ofNullable(activeBinding).map(ActiveBinding::payload);
    }

    public static void clientTick() {
        if (activeBinding == null) {
            return;
        }
        if (activeBinding.expiresAtTick() < gameTime() || !matchesCurrentSeat(activeBinding.payload())) {
            activeBinding = null;
        }
    }

    public static void clear() {
        activeBinding = null;
    }

    private static boolean matchesCurrentSeat(ClientboundSeatViewBindingHeartbeatPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return false;
        }
        // The dimension is compared as its full id string, such as "minecraft:overworld".
        if (!minecraft.level.dimension().location().toString().equals(payload.levelId())) {
            return false;
        }
        Entity vehicle = minecraft.player.getVehicle();
        // The match requires the vehicle's block position to equal the seat position exactly; a
        // player who isn't riding anything never matches.
        return vehicle != null && vehicle.blockPosition().equals(payload.seatTargetPos());
    }

    private static long gameTime() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level the time reads 0.
        return minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    private record ActiveBinding(
            ClientboundSeatViewBindingHeartbeatPayload payload,
            long expiresAtTick
    ) {
    }
}
