/*
 * Clientbound payload carrying one block position tied to a body UUID in a named level, together
 * with a color and a lifetime in ticks. The compact constructor normalizes the inputs. The stream
 * codec writes and reads the fields in one fixed order.
 */
package com.brabefen.taov.core.foundation.network;

import com.brabefen.taov.core.TaovCore;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record ClientboundBodyBlockOutlineRevealPayload(
        @NotNull String levelId,
        @NotNull UUID bodyId,
        @NotNull BlockPos localPos,
        int color,
        int ttlTicks
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClientboundBodyBlockOutlineRevealPayload> TYPE =
            new CustomPacketPayload.Type<>(TaovCore.id("body_block_outline/reveal"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBodyBlockOutlineRevealPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer)
            );

    private static final int MAX_STRING_LENGTH = 256;

    /**
     * Runs for both sent and decoded payloads. A null levelId becomes an empty string, and any
     * other value is trimmed. A null localPos becomes BlockPos.ZERO, and a mutable position is
     * frozen with immutable(). A ttlTicks below 1, such as 0 or -20, becomes 1.
     */
    public ClientboundBodyBlockOutlineRevealPayload {
        levelId = levelId == null ? "" : levelId.trim();
        localPos = localPos == null ? BlockPos.ZERO : localPos.immutable();
        ttlTicks = Math.max(1, ttlTicks);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(levelId, MAX_STRING_LENGTH);
        buffer.writeUUID(bodyId);
        buffer.writeBlockPos(localPos);
        // Color is sent as a fixed four-byte int; a packed color with the top bit set is negative
        // and would take five bytes as a VarInt.
        buffer.writeInt(color);
        buffer.writeVarInt(ttlTicks);
    }

    @NotNull
    private static ClientboundBodyBlockOutlineRevealPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so these reads follow exactly the order write
        // uses.
        return new ClientboundBodyBlockOutlineRevealPayload(
                buffer.readUtf(MAX_STRING_LENGTH),
                buffer.readUUID(),
                buffer.readBlockPos(),
                buffer.readInt(),
                buffer.readVarInt()
        );
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @Override
    @NotNull
    public String levelId() {
        return levelId;
    }

    @Override
    @NotNull
    public UUID bodyId() {
        return bodyId;
    }

    @Override
    @NotNull
    public BlockPos localPos() {
        return localPos;
    }
}
