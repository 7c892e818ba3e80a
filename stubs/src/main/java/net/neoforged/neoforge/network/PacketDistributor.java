// Stand-in for NeoForge's PacketDistributor: sends a payload to the other side in the same process, through its stream codec.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Each send encodes the payload into a fresh RegistryFriendlyByteBuf, decodes a copy from it and
 * calls the registered handler for that direction. Nothing runs re-entrantly inside a delivery: a
 * payload for the client sent meanwhile is delivered, in order, once the outer delivery returns; one
 * for the server (a client's reply, whose server-side sender may still be on the stack) is handled
 * at the next server tick, before the other {@link ServerTickEvent.Post} listeners.
 */
public final class PacketDistributor {
    private static final Queue<Runnable> PENDING = new ArrayDeque<>();
    private static final List<Runnable> NEXT_SERVER_TICK = new ArrayList<>();
    private static boolean delivering;

    static {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ServerTickEvent.Post.class, event -> {
            List<Runnable> due = List.copyOf(NEXT_SERVER_TICK);
            NEXT_SERVER_TICK.clear();
            due.forEach(PacketDistributor::dispatch);
        });
    }

    private PacketDistributor() {
    }

    /**
     * To the client's handler, with the client's LocalPlayer as the context player. Only the player
     * with the local client's UUID has a client here; payloads for other players are dropped.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Player local = Minecraft.getInstance().player;
        if (local != null && Objects.equals(local.getUUID(), player.getUUID())) {
            deliver(PayloadRegistrar.clientbound(payload.type()), payload, player.registryAccess(), local, false);
        }
    }

    /** To every player in the level (each is taken to track every loaded chunk of it). */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, payload);
        }
    }

    /**
     * To the server's handler, with the server's player of the client's UUID as the context player.
     * Dropped when no server is running or the client has no player on it.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Player local = Minecraft.getInstance().player;
        ServerPlayer sender = server == null || local == null ? null : server.getPlayerList().getPlayer(local.getUUID());
        if (sender != null) {
            deliver(PayloadRegistrar.serverbound(payload.type()), payload, sender.registryAccess(), sender, true);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(
            PayloadRegistrar.@Nullable Registration<T> registration,
            CustomPacketPayload payload,
            RegistryAccess registryAccess,
            @Nullable Player player,
            boolean serverbound
    ) {
        if (registration == null) {
            throw new IllegalStateException("No handler registered for payload " + payload.type());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess, ConnectionType.OTHER);
        registration.codec().encode(buffer, (T) payload);
        Runnable delivery = () -> registration.handler().handle(registration.codec().decode(buffer), new Context(player));
        if (delivering && serverbound) {
            NEXT_SERVER_TICK.add(delivery);
        } else {
            dispatch(delivery);
        }
    }

    private static void dispatch(Runnable delivery) {
        PENDING.add(delivery);
        if (delivering) {
            return;
        }
        delivering = true;
        try {
            for (Runnable next; (next = PENDING.poll()) != null; ) {
                next.run();
            }
        } finally {
            delivering = false;
            PENDING.clear();
        }
    }

    private record Context(@Nullable Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
