/*
 * Clientbound payload listing up to 256 body UUIDs in one level, plus a color and a lifetime in
 * ticks. The constructor filters and caps the ID set. The codec writes a count, then each UUID,
 * then color and ttl.
 */
package com.brabefen.taov.core.foundation.network;

import com.brabefen.taov.core.TaovCore;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundBodyOutlineRevealPayload(
        String levelId,
        Set<UUID> bodyIds,
        int color,
        int ttlTicks
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClientboundBodyOutlineRevealPayload> TYPE =
            new CustomPacketPayload.Type<>(TaovCore.id("body_outline/reveal"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBodyOutlineRevealPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer)
            );

    private static final int MAX_STRING_LENGTH = 256;
    private static final int MAX_BODY_IDS = 256;

    /**
     * Keeps the first 256 non-null IDs in the given collection's iteration order, dropping
     * duplicates, and stores them in an immutable set. A null collection yields an empty set. A
     * ttlTicks below 1 is raised to 1.
     */
    public ClientboundBodyOutlineRevealPayload {
        levelId = levelId == null ? "" : levelId.trim();
        LinkedHashSet<UUID> copied = new LinkedHashSet<>();
        if (bodyIds != null) {
            int count = 0;
            for (UUID bodyId : bodyIds) {
                if (bodyId == null || count >= MAX_BODY_IDS) {
                    continue;
                }
                copied.add(bodyId);
                count++;
            }
        }
        bodyIds = Set.copyOf(copied);
        ttlTicks = Math.max(1, ttlTicks);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(levelId, MAX_STRING_LENGTH);
        buffer.writeVarInt(bodyIds.size());
        for (UUID bodyId : bodyIds) {
            buffer.writeUUID(bodyId);
        }
        buffer.writeInt(color);
        buffer.writeVarInt(ttlTicks);
    }

    private static ClientboundBodyOutlineRevealPayload read(RegistryFriendlyByteBuf buffer) {
        String levelId = buffer.readUtf(MAX_STRING_LENGTH);
        // A negative count is treated as zero.
        int count = Math.max(0, buffer.readVarInt());
        LinkedHashSet<UUID> bodyIds = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            UUID bodyId = buffer.readUUID();
            // Every UUID is read even past the cap, so the buffer stays aligned for the color and
            // ttl fields that follow. Only the first 256 are kept, and the constructor applies its
            // own cap again.
            if (i < MAX_BODY_IDS) {
                bodyIds.add(bodyId);
            }
        }
        return new ClientboundBodyOutlineRevealPayload(levelId, bodyIds, buffer.readInt(), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
