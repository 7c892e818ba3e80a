// Stand-in for Minecraft's NbtOps: the DynamicOps that lets codecs read and write NBT tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        // The Number's own type is kept here, or narrowed by NumericTag.valueOf, whereas
        // Minecraft's NbtOps turns every number given to createNumeric into a double tag.
        return NumericTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    /** NBT has no booleans: a byte 1 or 0. */
    @Override
    public Tag createBoolean(boolean value) {
        return NumericTag.valueOf((byte) (value ? 1 : 0));
    }

    /** All ints make an int array, all longs a long array (as Minecraft does); anything else a list. */
    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        // A list made only of byte tags stays a list here, where Minecraft's NbtOps turns it into
        // a byte array.
        if (!list.isEmpty() && list.stream().allMatch(tag -> tag.getId() == Tag.TAG_INT)) {
            return new IntArrayTag(list.stream().mapToInt(tag -> ((NumericTag) tag).getAsInt()).toArray());
        }
        if (!list.isEmpty() && list.stream().allMatch(tag -> tag.getId() == Tag.TAG_LONG)) {
            return new LongArrayTag(list.stream().mapToLong(tag -> ((NumericTag) tag).getAsLong()).toArray());
        }
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag text ? DataResult.success(text.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.getAsByte() != 0)
                : DataResult.error(() -> "Not a boolean: " + input);
    }

    /** Lists, and int and long arrays as lists of numbers. */
    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag list -> DataResult.success(list.stream());
            case IntArrayTag ints -> DataResult.success(java.util.Arrays.stream(ints.getAsIntArray()).mapToObj(NumericTag::valueOf));
            case LongArrayTag longs -> DataResult.success(java.util.Arrays.stream(longs.getAsLongArray()).mapToObj(NumericTag::valueOf));
            // Byte arrays fall to this error here, while Minecraft's NbtOps streams them as
            // numbers like the other arrays.
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a compound: " + input);
        }
        Map<String, Tag> entries = new LinkedHashMap<>();
        compound.getAllKeys().forEach(key -> {
            Tag value = compound.get(key);
            if (value != null) {
                entries.put(key, value);
            }
        });
        return DataResult.success(entries);
    }

    /** Tags into another format; into NBT itself they are copied as they are. */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return outOps == this ? (U) input.copy() : DynamicOps.super.convertTo(outOps, input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
