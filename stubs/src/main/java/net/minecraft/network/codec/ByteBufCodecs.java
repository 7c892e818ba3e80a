// Stand-in for Minecraft's ByteBufCodecs: stream codecs for plain values over a netty ByteBuf.
package net.minecraft.network.codec;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    /** A var-int length followed by the bytes. */
    public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(
            (buffer, bytes) -> FriendlyByteBuf.writeVarInt(buffer, bytes.length).writeBytes(bytes),
            buffer -> {
                int length = FriendlyByteBuf.readVarInt(buffer);
                if (length < 0 || length > buffer.readableBytes()) {
                    // Minecraft reports a bad length with netty's DecoderException rather than
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("Bad byte array length " + length);
                }
                byte[] bytes = new byte[length];
                buffer.readBytes(bytes);
                return bytes;
            });
    /** Any NBT tag: its type byte and payload. */
    public static final StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(
            (buffer, tag) -> {
                try {
                    NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buffer));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            },
            buffer -> {
                try {
                    // This stub reads with no size limit, while Minecraft's TAG caps a received
                    // tag at 2 MiB.
                    return NbtIo.readAnyTag(new ByteBufInputStream(buffer), NbtAccounter.unlimitedHeap());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });

    private ByteBufCodecs() {
    }

    /** The value through the codec as NBT, sent as a tag. */
    public static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of(
                (buffer, value) -> TAG.encode(buffer, codec.encodeStart(NbtOps.INSTANCE, value)
                        .getOrThrow(message -> new IllegalArgumentException("Failed to encode: " + message + " " + value))),
                buffer -> codec.parse(NbtOps.INSTANCE, TAG.decode(buffer))
                        .getOrThrow(message -> new IllegalArgumentException("Failed to decode: " + message)));
    }
}
