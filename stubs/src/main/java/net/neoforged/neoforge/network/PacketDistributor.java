// Stand-in for NeoForge's PacketDistributor: sends a payload to the other side in the same process, through its stream codec.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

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
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Each send encodes the payload into a fresh RegistryFriendlyByteBuf, decodes a copy from it and
 * calls the registered handler for that direction at once.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** To the client's handler, with the client's LocalPlayer (if any) as the context player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(PayloadRegistrar.clientbound(payload.type()), payload, player.registryAccess(), Minecraft.getInstance().player);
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
            deliver(PayloadRegistrar.serverbound(payload.type()), payload, sender.registryAccess(), sender);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(
            PayloadRegistrar.@Nullable Registration<T> registration,
            CustomPacketPayload payload,
            RegistryAccess registryAccess,
            @Nullable Player player
    ) {
        if (registration == null) {
            throw new IllegalStateException("No handler registered for payload " + payload.type());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess, ConnectionType.OTHER);
        registration.codec().encode(buffer, (T) payload);
        T received = registration.codec().decode(buffer);
        registration.handler().handle(received, new Context(player));
    }

    private record Context(@Nullable Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
