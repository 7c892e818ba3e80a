// Stand-in for Minecraft's StreamCodec: writes a value to a buffer and reads it back.
package net.minecraft.network.codec;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.apply(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.accept(buffer, value);
            }
        };
    }

    /** The encoder is a member of the value: (value, buffer). */
    static <B, V> StreamCodec<B, V> ofMember(BiConsumer<V, B> encoder, Function<B, V> decoder) {
        return of((buffer, value) -> encoder.accept(value, buffer), decoder);
    }

    /** Writes nothing and always decodes to the one value; encoding any other value is an error. */
    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((buffer, given) -> {
            if (!Objects.equals(given, value)) {
                throw new IllegalStateException("Can't encode '" + given + "', expected '" + value + "'");
            }
        }, buffer -> value);
    }
}
