// Stand-in for Synaxis' block-entity state access: reads and writes schema fields and tells listeners when a field changes.
package com.brabefen.synaxis.foundation.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Client and server share the block entity in this single-process host, so "syncing" a field is
 * calling its listeners with the current value when the field is marked dirty.
 */
public final class StateContainer {
    private final Supplier<StateSchema> schema;
    private final Map<StateKey<?>, List<Consumer<Object>>> listeners = new LinkedHashMap<>();

    public StateContainer(Supplier<StateSchema> schema) {
        this.schema = schema;
    }

    public StateSchema schema() {
        return schema.get();
    }

    /** The field's current value, or the key's fallback for an undeclared key. */
    public <T> T get(StateKey<T> key) {
        StateSchema.Field<T> field = schema.get().field(key);
        return field == null ? key.fallback() : field.get();
    }

    /** Writes through the field's validator and setter; listeners hear of an accepted change. */
    public <T> boolean set(StateKey<T> key, T value) {
        StateSchema.Field<T> field = schema.get().field(key);
        if (field == null || !field.set(value)) {
            return false;
        }
        markDirty(key);
        return true;
    }

    public <T> StateSubscription listen(StateKey<T> key, Consumer<? super T> listener) {
        return listen(key, listener, false);
    }

    /** With fireNow the listener first hears the current value. */
    @SuppressWarnings("unchecked")
    public <T> StateSubscription listen(StateKey<T> key, Consumer<? super T> listener, boolean fireNow) {
        Consumer<Object> entry = value -> listener.accept((T) value);
        synchronized (listeners) {
            listeners.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry);
        }
        if (fireNow) {
            listener.accept(get(key));
        }
        return () -> {
            synchronized (listeners) {
                List<Consumer<Object>> list = listeners.get(key);
                if (list != null) {
                    list.remove(entry);
                }
            }
        };
    }

    public <T> void markDirty(StateKey<T> key) {
        List<Consumer<Object>> snapshot;
        synchronized (listeners) {
            List<Consumer<Object>> list = listeners.get(key);
            if (list == null || list.isEmpty()) {
                return;
            }
            snapshot = List.copyOf(list);
        }
        Object value = get(key);
        snapshot.forEach(listener -> listener.accept(value));
    }
}
