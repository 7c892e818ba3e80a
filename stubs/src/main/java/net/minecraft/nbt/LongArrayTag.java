// Stand-in for Minecraft's LongArrayTag: an NBT long array (e.g. packed block-state indices).
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Minecraft's version is a list of LongTag elements; this stub only exposes the raw array.
 */
public final class LongArrayTag implements Tag {
    private final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(values.clone());
    }

    public long[] getAsLongArray() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return TagParser.snbt(values);
    }
}
