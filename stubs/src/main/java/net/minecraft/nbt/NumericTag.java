// Stand-in for Minecraft's NumericTag (and its ByteTag..DoubleTag kinds): one number; the Number's class is the NBT type.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final Number value;

    private NumericTag(Number value) {
        this.value = value;
    }

    /** Byte..Double keep their type; other numbers (e.g. parsed JSON) become int, long or double. */
    public static NumericTag valueOf(Number value) {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double) {
            return new NumericTag(value);
        }
        double d = value.doubleValue();
        if (d != Math.rint(d) || Double.isInfinite(d)) {
            return new NumericTag(d);
        }
        long l = value.longValue();
        return new NumericTag(l == (int) l ? (Number) (int) l : (Number) l);
    }

    @Override
    public byte getId() {
        return CompoundTag.typeOf(value);
    }

    @Override
    public NumericTag copy() {
        return this;
    }

    public Number getAsNumber() {
        return value;
    }

    public byte getAsByte() {
        return value.byteValue();
    }

    /**
     * For float and double values this and the other integer getters truncate toward zero, so -1.5
     * gives -1, while Minecraft's FloatTag and DoubleTag floor it, giving -2.
     */
    public int getAsInt() {
        return value.intValue();
    }

    public long getAsLong() {
        return value.longValue();
    }

    public float getAsFloat() {
        return value.floatValue();
    }

    public double getAsDouble() {
        return value.doubleValue();
    }

    @Override
    public String getAsString() {
        return value.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return TagParser.snbt(value);
    }
}
