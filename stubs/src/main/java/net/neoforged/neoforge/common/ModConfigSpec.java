// Stand-in for NeoForge's ModConfigSpec: config values defined by a builder (with their ranges), held in memory with their defaults; the host loads them from the config file.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    /** The values by their path in the file (section.name). */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public static final class Builder {
        private final List<String> sections = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /** Comments only document the file; they are not written to it here. */
        public Builder comment(String... lines) {
            return this;
        }

        /** The key of the value's name in a config screen; nothing is shown here. */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String section) {
            sections.add(section);
            return this;
        }

        public Builder pop() {
            sections.removeLast();
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        /** A value read from the file outside the range is corrected to the nearest bound; set() takes any value. */
        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, min, max));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(name, new EnumValue<>(defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new LinkedHashMap<>(values));
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> path = new ArrayList<>(sections);
            path.add(name);
            values.put(String.join(".", path), value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** A value read from the file as it stands; a value without a range may be anything of its type. */
        public T correct(T value) {
            return value;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        private final double min;
        private final double max;

        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        public Double correct(Double value) {
            return Math.clamp(value, min, max);
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static final class IntValue extends ConfigValue<Integer> implements IntSupplier {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        public Integer correct(Integer value) {
            return Math.clamp(value, min, max);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static final class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E defaultValue) {
            super(defaultValue);
        }
    }
}
