// Stand-in for Minecraft's block-state Property: a name and its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public String getName(T value) {
        return value instanceof net.minecraft.util.StringRepresentable named ? named.getSerializedName()
                : value instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : String.valueOf(value);
    }

    /** The possible value with that name, if any. */
    public java.util.Optional<T> getValue(String name) {
        return values.stream().filter(value -> getName(value).equals(name)).findFirst();
    }

    /**
     * Returns only the name; Minecraft's Property.toString also lists the value class and possible
     * values.
     */
    @Override
    public String toString() {
        return name;
    }
}
