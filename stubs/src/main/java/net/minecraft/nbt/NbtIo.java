// Stand-in for Minecraft's NbtIo: reads and writes the binary NBT format, optionally gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        write(tag, out);
        out.close();
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream))), accounter);
    }

    /** A compound as the root: its type byte, an empty name, then its payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    /**
     * The accounter is never consulted here or in readAnyTag, so nothing read is counted or
     * limited, unlike Minecraft, whose reader charges bytes and nesting depth to it and throws
     * once a budget is exceeded.
     */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a compound, was type " + type);
        }
        in.readUTF();
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in);
    }

    /** Any tag: its type byte, then its payload (no name). */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        writePayload(CompoundTag.unwrap(tag), out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        Tag tag = CompoundTag.wrap(readPayload(type, in));
        if (tag == null) {
            throw new IOException("Unsupported tag type " + type);
        }
        return tag;
    }

    private static void writePayload(Object value, DataOutput out) throws IOException {
        switch (value) {
            case Byte b -> out.writeByte(b);
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case Float f -> out.writeFloat(f);
            case Double d -> out.writeDouble(d);
            case byte[] bytes -> {
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            case String s -> out.writeUTF(s);
            case int[] ints -> {
                out.writeInt(ints.length);
                for (int i : ints) {
                    out.writeInt(i);
                }
            }
            case long[] longs -> {
                out.writeInt(longs.length);
                for (long l : longs) {
                    out.writeLong(l);
                }
            }
            case ListTag list -> {
                out.writeByte(list.getElementType());
                out.writeInt(list.size());
                for (Tag element : list) {
                    writePayload(CompoundTag.unwrap(element), out);
                }
            }
            case CompoundTag compound -> {
                for (var entry : compound.values.entrySet()) {
                    out.writeByte(CompoundTag.typeOf(entry.getValue()));
                    out.writeUTF(entry.getKey());
                    writePayload(entry.getValue(), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case EndTag end -> {
            }
            default -> throw new IOException("Cannot write " + value);
        }
    }

    private static Object readPayload(byte type, DataInput in) throws IOException {
        return switch (type) {
            case Tag.TAG_BYTE -> in.readByte();
            case Tag.TAG_SHORT -> in.readShort();
            case Tag.TAG_INT -> in.readInt();
            case Tag.TAG_LONG -> in.readLong();
            case Tag.TAG_FLOAT -> in.readFloat();
            case Tag.TAG_DOUBLE -> in.readDouble();
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                yield bytes;
            }
            case Tag.TAG_STRING -> in.readUTF();
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    Tag element = CompoundTag.wrap(readPayload(elementType, in));
                    if (element == null) {
                        throw new IOException("Unsupported list element type " + elementType);
                    }
                    list.add(element);
                }
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte entryType = in.readByte(); entryType != Tag.TAG_END; entryType = in.readByte()) {
                    String key = in.readUTF();
                    compound.values.put(key, readPayload(entryType, in));
                }
                yield compound;
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                yield ints;
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                yield longs;
            }
            default -> throw new IOException("Unknown NBT type " + type);
        };
    }
}
