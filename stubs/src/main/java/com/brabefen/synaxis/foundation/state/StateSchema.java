// Stand-in for Synaxis' StateSchema: the declared state fields of a block entity, each bound to its getter and setter.
package com.brabefen.synaxis.foundation.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public final class StateSchema {
    private final Map<StateKey<?>, Field<?>> fields;

    private StateSchema(Map<StateKey<?>, Field<?>> fields) {
        this.fields = Collections.unmodifiableMap(fields);
    }

    public Collection<Field<?>> fields() {
        return fields.values();
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable Field<T> field(StateKey<T> key) {
        return (Field<T>) fields.get(key);
    }

    public static final class Builder {
        private final Map<StateKey<?>, Field<?>> fields = new LinkedHashMap<>();

        /** Declaring a key again replaces the earlier declaration. */
        public <T> Field<T> field(StateKey<T> key) {
            Field<T> field = new Field<>(key);
            fields.put(key, field);
            return field;
        }

        public StateSchema build() {
            return new StateSchema(new LinkedHashMap<>(fields));
        }
    }

    /**
     * A field without a bound getter keeps its own value (starting at the key's fallback). A
     * read-only field has a getter and no setter: set() refuses it.
     */
    public static final class Field<T> {
        private final StateKey<T> key;
        private boolean persistent;
        private Predicate<? super T> validator = value -> true;
        private @Nullable Supplier<? extends T> getter;
        private @Nullable Consumer<? super T> setter;
        private boolean readOnly;
        private T value;

        private Field(StateKey<T> key) {
            this.key = key;
            this.value = key.fallback();
        }

        public Field<T> persistent() {
            persistent = true;
            return this;
        }

        public Field<T> runtime() {
            persistent = false;
            return this;
        }

        /** Editing, server-only keeping and syncing (its targets and apply mode) are declared but not acted on: one process holds the one state. */
        public Field<T> editable() {
            return this;
        }

        public Field<T> serverOnly() {
            return this;
        }

        public Field<T> notSynced() {
            return this;
        }

        public Field<T> sync(SyncTarget... targets) {
            return this;
        }

        public Field<T> syncApply(SyncApplyMode mode) {
            return this;
        }

        public Field<T> validate(Predicate<? super T> validator) {
            this.validator = validator;
            return this;
        }

        public Field<T> bind(Supplier<? extends T> getter, Consumer<? super T> setter) {
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Field<T> readOnly(Supplier<? extends T> getter) {
            this.getter = getter;
            this.setter = null;
            readOnly = true;
            return this;
        }

        public StateKey<T> key() {
            return key;
        }

        public boolean isPersistent() {
            return persistent;
        }

        public T get() {
            return getter != null ? getter.get() : value;
        }

        /** Applies the value when the field is writable and the validator accepts it. */
        public boolean set(T next) {
            if (readOnly || !validator.test(next)) {
                return false;
            }
            if (setter != null) {
                setter.accept(next);
            } else {
                value = next;
            }
            return true;
        }
    }
}
