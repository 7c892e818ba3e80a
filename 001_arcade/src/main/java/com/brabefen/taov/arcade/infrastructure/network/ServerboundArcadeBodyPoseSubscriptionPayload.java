/*
 * Serverbound list of body UUIDs to subscribe to. Constructed with a set, it is written as a
 * var-int count followed by each UUID, and read back into a set bounded by MAX_BODY_IDS.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Declares the world-body ids whose poses this connection wants to receive.
 */
public record ServerboundArcadeBodyPoseSubscriptionPayload(Set<UUID> bodyIds) implements CustomPacketPayload {

    public static final Type<ServerboundArcadeBodyPoseSubscriptionPayload> TYPE =
            new Type<>(TaovArcade.id("v4/body_pose_subscription"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundArcadeBodyPoseSubscriptionPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    ServerboundArcadeBodyPoseSubscriptionPayload::write,
                    ServerboundArcadeBodyPoseSubscriptionPayload::read
            );

    /**
     * read rejects counts above this before reading any UUID, so an oversized count fails at once
     * instead of driving a long read loop.
     */
    private static final int MAX_BODY_IDS = 1024;

    public ServerboundArcadeBodyPoseSubscriptionPayload {
        // Set.copyOf yields an unmodifiable set whose iteration order is unspecified. The order
        // that read preserves in its LinkedHashSet is therefore not kept, and write may emit ids
        // in any order.
        bodyIds = bodyIds == null ? Set.of() : Set.copyOf(bodyIds);
        bodyIds.forEach(id -> Objects.requireNonNull(id, "bodyId"));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(bodyIds.size());
        bodyIds.forEach(buffer::writeUUID);
    }

    private static ServerboundArcadeBodyPoseSubscriptionPayload read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_BODY_IDS) {
            throw new IllegalArgumentException("invalid body pose subscription count " + count);
        }
        // Duplicate UUIDs on the wire collapse here. For example, a count of 3 with one repeated
        // id yields a two-element set.
        LinkedHashSet<UUID> bodyIds = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            bodyIds.add(buffer.readUUID());
        }
        return new ServerboundArcadeBodyPoseSubscriptionPayload(bodyIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
