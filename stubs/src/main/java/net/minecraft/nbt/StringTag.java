// Stand-in for Minecraft's StringTag: one NBT string.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    /**
     * Has no null check here, while Minecraft's constructor rejects a null string at once.
     */
    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag other && value.equals(other.value);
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
