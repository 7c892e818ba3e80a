// Stand-in for Minecraft's ByteBufCodecs: stream codecs for plain values over a netty ByteBuf.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    /** A var-int length followed by the bytes. */
    public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(
            (buffer, bytes) -> FriendlyByteBuf.writeVarInt(buffer, bytes.length).writeBytes(bytes),
            buffer -> {
                int length = FriendlyByteBuf.readVarInt(buffer);
                if (length < 0 || length > buffer.readableBytes()) {
                    throw new IllegalArgumentException("Bad byte array length " + length);
                }
                byte[] bytes = new byte[length];
                buffer.readBytes(bytes);
                return bytes;
            });

    private ByteBufCodecs() {
    }
}
