// Stand-in for NeoForge's IPayloadContext: what a payload handler gets besides the payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface IPayloadContext {
    /** The sending ServerPlayer for server-bound payloads; the client's LocalPlayer (if any) otherwise. */
    @Nullable Player player();

    /** Runs the task at once: everything here happens on one thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
