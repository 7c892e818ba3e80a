// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf wrapper with var-ints, strings, UUIDs, ids and positions.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    /** Seven bits per byte, low bits first; the high bit marks a following byte. */
    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public static ByteBuf writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return buf.writeByte(value);
    }

    public static String readUtf(ByteBuf buf, int maxLength) {
        int bytes = readVarInt(buf);
        // Bad lengths throw IllegalArgumentException here, where Minecraft throws netty's
        // DecoderException; readByteArray and readNbt below differ from Minecraft in the same way.
        if (bytes < 0 || bytes > maxLength * 3 || bytes > buf.readableBytes()) {
            throw new IllegalArgumentException("Bad string byte length " + bytes + " (max " + maxLength + ")");
        }
        String text = buf.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too long: " + text.length() + " > " + maxLength);
        }
        return text;
    }

    public static ByteBuf writeUtf(ByteBuf buf, String text, int maxLength) {
        // Minecraft throws netty's EncoderException for an overlong string rather than
        // IllegalArgumentException.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too long: " + text.length() + " > " + maxLength);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        return buf.writeBytes(bytes);
    }

    public int readVarInt() {
        return readVarInt(buf);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(buf, value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarLong too big");
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return readUtf(buf, maxLength);
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        writeUtf(buf, text, maxLength);
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    /** A var-int length (at most maxSize) and the bytes. */
    public byte[] readByteArray(int maxSize) {
        int length = readVarInt();
        if (length < 0 || length > maxSize) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** A compound tag, or null (sent as an end tag). */
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        ByteBufCodecs.TAG.encode(this, tag == null ? EndTag.INSTANCE : tag);
        return this;
    }

    public @Nullable CompoundTag readNbt() {
        Tag tag = ByteBufCodecs.TAG.decode(this);
        if (tag instanceof EndTag) {
            return null;
        }
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IllegalArgumentException("Not a compound tag: " + tag);
    }
}
