// Stand-in for Synaxis' UiSchema: a block entity's settings screen declared as pages, groups, fields and actions, in order.
package com.brabefen.synaxis.foundation.ui;

import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateContainer;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class UiSchema {
    private final List<Entry> entries;
    private final List<Behavior> behaviors;

    private UiSchema(List<Entry> entries, List<Behavior> behaviors) {
        this.entries = Collections.unmodifiableList(entries);
        this.behaviors = Collections.unmodifiableList(behaviors);
    }

    public List<Entry> entries() {
        return entries;
    }

    public List<Behavior> behaviors() {
        return behaviors;
    }

    public enum Kind {
        PAGE,
        GROUP,
        TEXT,
        NUMBER,
        TOGGLE,
        READONLY,
        OPTION,
        ACTION
    }

    /** Extra screen logic; given each element id's visibility switch, it returns what to close with the screen. */
    @FunctionalInterface
    public interface Behavior {
        StateSubscription attach(StateContainer state, Map<String, Consumer<Boolean>> visibility);
    }

    /** One line of the screen. Pages and groups have only an id and a title (the label). */
    public static class Entry {
        private final Kind kind;
        private final @Nullable StateKey<?> key;
        private @Nullable String id;
        private @Nullable Component label;
        private @Nullable CommandKey<?> command;
        private @Nullable String format;
        private double min = Double.NEGATIVE_INFINITY;
        private double max = Double.POSITIVE_INFINITY;

        Entry(Kind kind, @Nullable StateKey<?> key, @Nullable String id, @Nullable Component label) {
            this.kind = kind;
            this.key = key;
            this.id = id;
            this.label = label;
        }

        public Kind kind() {
            return kind;
        }

        public @Nullable StateKey<?> key() {
            return key;
        }

        public @Nullable String id() {
            return id;
        }

        public @Nullable Component label() {
            return label;
        }

        public @Nullable CommandKey<?> command() {
            return command;
        }

        public @Nullable String format() {
            return format;
        }

        public double min() {
            return min;
        }

        public double max() {
            return max;
        }
    }

    public static class Field<T> extends Entry {
        Field(Kind kind, @Nullable StateKey<T> key, @Nullable String id) {
            super(kind, key, id, null);
        }

        public Field<T> id(String id) {
            super.id = id;
            return this;
        }

        public Field<T> label(Component label) {
            super.label = label;
            return this;
        }

        public Field<T> format(String format) {
            super.format = format;
            return this;
        }

        public Field<T> range(double min, double max) {
            super.min = min;
            super.max = max;
            return this;
        }

        public Field<T> command(CommandKey<T> command) {
            super.command = command;
            return this;
        }
    }

    public static final class Option<E extends Enum<E>> extends Field<E> {
        private final Class<E> type;
        private final Map<E, Component> optionLabels = new LinkedHashMap<>();

        Option(StateKey<E> key, Class<E> type) {
            super(Kind.OPTION, key, null);
            this.type = type;
        }

        public Class<E> type() {
            return type;
        }

        /** The choice's label; choices without one show their enum name. */
        public Component optionLabel(E value) {
            return optionLabels.getOrDefault(value, Component.literal(value.name()));
        }

        public Option<E> optionLabel(E value, String label) {
            return optionLabel(value, Component.literal(label));
        }

        public Option<E> optionLabel(E value, Component label) {
            optionLabels.put(value, label);
            return this;
        }

        @Override
        public Option<E> id(String id) {
            super.id(id);
            return this;
        }

        @Override
        public Option<E> label(Component label) {
            super.label(label);
            return this;
        }
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();
        private final List<Behavior> behaviors = new ArrayList<>();

        public void page(String id, Component title) {
            entries.add(new Entry(Kind.PAGE, null, id, title));
        }

        public void group(String id, Component title) {
            entries.add(new Entry(Kind.GROUP, null, id, title));
        }

        public Field<String> text(StateKey<String> key) {
            return add(new Field<>(Kind.TEXT, key, null));
        }

        public <T extends Number> Field<T> number(StateKey<T> key) {
            return add(new Field<>(Kind.NUMBER, key, null));
        }

        public Field<Boolean> toggle(StateKey<Boolean> key) {
            return add(new Field<>(Kind.TOGGLE, key, null));
        }

        public <T> Field<T> readonly(StateKey<T> key) {
            return add(new Field<>(Kind.READONLY, key, null));
        }

        public <E extends Enum<E>> Option<E> option(StateKey<E> key, Class<E> type) {
            return add(new Option<>(key, type));
        }

        public Field<Unit> action(String id) {
            return add(new Field<Unit>(Kind.ACTION, null, id));
        }

        public void behavior(Behavior behavior) {
            behaviors.add(behavior);
        }

        public UiSchema build() {
            return new UiSchema(new ArrayList<>(entries), new ArrayList<>(behaviors));
        }

        private <F extends Entry> F add(F entry) {
            entries.add(entry);
            return entry;
        }
    }
}
