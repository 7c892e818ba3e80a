/*
 * Round-trips two clientbound payloads through their stream codecs on an in-memory buffer and
 * compares the results by equality. It also checks that the smoke-cloud codec throws
 * IllegalArgumentException for a buffer that declares 257 entries.
 */
package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brabefen.taov.core.foundation.network.ClientboundBodyOutlineRevealPayload;
import com.brabefen.taov.core.foundation.network.ClientboundSmokeCloudAddPayload;
import com.brabefen.taov.core.foundation.runtime.effect.SmokeCloudKind;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.junit.jupiter.api.Test;

class CorePacketsTest {
    @Test
    void smokeCloudsKeepTheirKindOverTheWire() {
        ClientboundSmokeCloudAddPayload.Entry clearing = new ClientboundSmokeCloudAddPayload.Entry(UUID.randomUUID(),
                SmokeCloudKind.NEGATIVE_SMOKE, "minecraft:overworld", 1.0, 2.0, 3.0, 12.0F, 0xFF7A7A72, 0.5F, 80, 0, 80);
        ClientboundSmokeCloudAddPayload payload = new ClientboundSmokeCloudAddPayload(List.of(clearing));
        // Equality of the decoded payload with the original covers every entry field, the cloud
        // kind included.
        assertEquals(payload, roundTrip(ClientboundSmokeCloudAddPayload.STREAM_CODEC, payload));
    }

    @Test
    void outlineRevealRoundTripsAndOversizedCloudBatchesAreRefused() {
        ClientboundBodyOutlineRevealPayload reveal = new ClientboundBodyOutlineRevealPayload("minecraft:overworld",
                Set.of(UUID.randomUUID(), UUID.randomUUID()), 0xFFFF0000, 40);
        assertEquals(reveal, roundTrip(ClientboundBodyOutlineRevealPayload.STREAM_CODEC, reveal));

        RegistryFriendlyByteBuf forged = buffer();
        // The buffer holds only a VarInt count of 257 with no entries behind it. Getting
        // IllegalArgumentException, rather than a read past the end, shows that the count is
        // checked before any entry is read.
        forged.writeVarInt(257);
        assertThrows(IllegalArgumentException.class, () -> ClientboundSmokeCloudAddPayload.STREAM_CODEC.decode(forged));
    }

    /**
     * Encodes into a fresh buffer and decodes from that same buffer, whose reader index still
     * starts at zero.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buffer = buffer();
        codec.encode(buffer, value);
        return codec.decode(buffer);
    }

    private static RegistryFriendlyByteBuf buffer() {
        // An unpooled heap buffer with an empty registry access and the OTHER connection type is
        // enough to drive these codecs without a network connection.
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY, ConnectionType.OTHER);
    }
}
