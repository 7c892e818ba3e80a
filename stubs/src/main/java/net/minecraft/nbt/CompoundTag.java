// Stand-in for Minecraft's CompoundTag: named NBT values in a map; missing or mistyped keys read as 0, "" or empty.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class CompoundTag implements Tag {
    // Primitives are kept boxed (Byte, Integer, String, UUID, int[]...); nested compounds and lists as themselves.
    private final Map<String, Object> values = new LinkedHashMap<>();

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
            case UUID id -> TAG_INT_ARRAY;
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

    public byte getTagType(String key) {
        return typeOf(values.get(key));
    }

    public void remove(String key) {
        values.remove(key);
    }

    public @Nullable Tag put(String key, Tag tag) {
        Object previous = values.put(key, tag);
        return previous instanceof Tag old ? old : null;
    }

    public @Nullable Tag get(String key) {
        return values.get(key) instanceof Tag tag ? tag : null;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putByte(String key, byte value) {
        values.put(key, value);
    }

    public void putShort(String key, short value) {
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

    public void putUUID(String key, UUID value) {
        values.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value);
    }

    public void putLongArray(String key, long[] value) {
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

    public short getShort(String key) {
        return number(key).shortValue();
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
        return values.get(key) instanceof UUID;
    }

    public UUID getUUID(String key) {
        if (values.get(key) instanceof UUID id) {
            return id;
        }
        throw new IllegalArgumentException("No UUID at " + key);
    }

    public byte[] getByteArray(String key) {
        return values.get(key) instanceof byte[] bytes ? bytes : new byte[0];
    }

    public int[] getIntArray(String key) {
        return values.get(key) instanceof int[] ints ? ints : new int[0];
    }

    public long[] getLongArray(String key) {
        return values.get(key) instanceof long[] longs ? longs : new long[0];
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
            out.append(key).append(':').append(switch (value) {
                case String text -> '"' + text + '"';
                case byte[] bytes -> Arrays.toString(bytes);
                case int[] ints -> Arrays.toString(ints);
                case long[] longs -> Arrays.toString(longs);
                default -> String.valueOf(value);
            });
        });
        return out.append('}').toString();
    }
}
