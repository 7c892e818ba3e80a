// Stand-in for Minecraft's CompoundTag: named NBT values in a map; missing or mistyped keys read as 0, "" or empty.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import org.jetbrains.annotations.Nullable;

/**
 * Values are kept as plain Java objects rather than as Minecraft's tag objects, so get builds a
 * fresh tag for a number, string or int or long array on each call, and it reads a stored byte
 * array as null where Minecraft returns its byte array tag. getAllKeys gives a read-only view,
 * while Minecraft's returns the live key set.
 */
public class CompoundTag implements Tag {
    // Primitives are kept boxed (Byte, Integer, String, int[]...); nested compounds and lists as themselves.
    final Map<String, Object> values = new LinkedHashMap<>();
    /** Any format's map, converted to and from NBT. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }

        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag
                    ? DataResult.success(tag) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        return switch (value) {
            case Tag tag -> tag.copy();
            case byte[] bytes -> bytes.clone();
            case int[] ints -> ints.clone();
            case long[] longs -> longs.clone();
            default -> value;
        };
    }

    static byte typeOf(@Nullable Object value) {
        return switch (value) {
            case null -> TAG_END;
            case Tag tag -> tag.getId();
            case Byte b -> TAG_BYTE;
            case Boolean b -> TAG_BYTE;
            case Short s -> TAG_SHORT;
            case Integer i -> TAG_INT;
            case Long l -> TAG_LONG;
            case Float f -> TAG_FLOAT;
            case Double d -> TAG_DOUBLE;
            case byte[] bytes -> TAG_BYTE_ARRAY;
            case String s -> TAG_STRING;
            case int[] ints -> TAG_INT_ARRAY;
            case long[] longs -> TAG_LONG_ARRAY;
            default -> throw new IllegalStateException("Not an NBT value: " + value);
        };
    }

    public Set<String> getAllKeys() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public boolean contains(String key, int type) {
        byte actual = typeOf(values.get(key));
        return actual == type || type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    public void remove(String key) {
        values.remove(key);
    }

    public @Nullable Tag put(String key, Tag tag) {
        Object previous = values.put(key, unwrap(tag));
        return previous == null ? null : wrap(previous);
    }

    public @Nullable Tag get(String key) {
        Object value = values.get(key);
        return value == null ? null : wrap(value);
    }

    /** The stored form of a tag: numbers, strings and int and long arrays are kept plain. */
    static Object unwrap(Tag tag) {
        return switch (tag) {
            case NumericTag number -> number.getAsNumber();
            case StringTag text -> text.getAsString();
            case IntArrayTag ints -> ints.getAsIntArray();
            case LongArrayTag longs -> longs.getAsLongArray();
            default -> tag;
        };
    }

    /** The tag for a stored value; byte arrays have no tag class here and read as null. */
    static @Nullable Tag wrap(Object value) {
        return switch (value) {
            case Tag tag -> tag;
            case Boolean b -> NumericTag.valueOf((byte) (b ? 1 : 0));
            case Number number -> NumericTag.valueOf(number);
            case String text -> StringTag.valueOf(text);
            case int[] ints -> new IntArrayTag(ints);
            case long[] longs -> new LongArrayTag(longs);
            default -> null;
        };
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putByte(String key, byte value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    /** Stored as four ints, most significant first, like Minecraft. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        values.put(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value);
    }

    private Number number(String key) {
        return values.get(key) instanceof Number number ? number : 0;
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public String getString(String key) {
        return values.get(key) instanceof String text ? text : "";
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof int[] ints && ints.length == 4;
    }

    public UUID getUUID(String key) {
        if (values.get(key) instanceof int[] i && i.length == 4) {
            return new UUID((long) i[0] << 32 | i[1] & 0xFFFFFFFFL, (long) i[2] << 32 | i[3] & 0xFFFFFFFFL);
        }
        throw new IllegalArgumentException("No UUID at " + key);
    }

    public byte[] getByteArray(String key) {
        return values.get(key) instanceof byte[] bytes ? bytes : new byte[0];
    }

    public int[] getIntArray(String key) {
        return values.get(key) instanceof int[] ints ? ints : new int[0];
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The list stored at key if its elements have the given type (or it is empty), else a new empty list. */
    public ListTag getList(String key, int elementType) {
        if (values.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag other) || !values.keySet().equals(other.values.keySet())) {
            return false;
        }
        return values.entrySet().stream().allMatch(entry -> Arrays.deepEquals(
                new Object[]{entry.getValue()}, new Object[]{other.values.get(entry.getKey())}));
    }

    @Override
    public int hashCode() {
        return values.entrySet().stream()
                .mapToInt(entry -> entry.getKey().hashCode() ^ Arrays.deepHashCode(new Object[]{entry.getValue()}))
                .sum();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((key, value) -> {
            if (out.length() > 1) {
                out.append(',');
            }
            out.append(TagParser.snbtKey(key)).append(':').append(TagParser.snbt(value));
        });
        return out.append('}').toString();
    }
}
