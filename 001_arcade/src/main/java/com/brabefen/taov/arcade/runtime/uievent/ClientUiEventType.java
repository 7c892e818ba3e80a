/*
 * Binds a UI event type id to its payload class and codec, turning typed payloads into envelopes
 * and envelopes back into typed payloads.
 */
package com.brabefen.taov.arcade.runtime.uievent;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ClientUiEventType<T>(
        ResourceLocation id,
        Class<T> payloadClass,
        ClientUiEventCodec<T> codec
) {
    public ClientUiEventType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(payloadClass, "payloadClass");
        Objects.requireNonNull(codec, "codec");
    }

    /**
     * Encodes the payload with the codec and stamps the result with this type's id; the envelope
     * constructor then deep-copies the JSON.
     */
    public ClientUiEventEnvelope envelope(long gameTick, T payload) {
        Objects.requireNonNull(payload, "payload");
        return new ClientUiEventEnvelope(id, gameTick, codec.encode(payload));
    }

    public T decode(ClientUiEventEnvelope envelope) {
        Objects.requireNonNull(envelope, "envelope");
        // Rejects envelopes of any other type id, so this codec never decodes a payload belonging
        // to another type.
        if (!id.equals(envelope.eventTypeId())) {
            throw new IllegalArgumentException("event type mismatch " + envelope.eventTypeId() + " != " + id);
        }
        return codec.decode(envelope.payload());
    }
}
