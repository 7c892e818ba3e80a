/*
 * Base for mode states that keep their modules in a map keyed by class, in install order.
 * Subclasses register modules through installModule. Callers query them with hasModule and
 * requireModule, which are final so that every lookup goes through the map.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public abstract class ModularMatchModeState implements MatchModeState {
    private final Map<Class<? extends MatchStateModule>, MatchStateModule> modules = new LinkedHashMap<>();

    /**
     * Keys are exact classes: a module installed under an interface type is found only through
     * that interface, not through its implementation class. Installing a second module under the
     * same key throws and keeps the first.
     */
    protected final <T extends MatchStateModule> void installModule(Class<T> type, T module) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(module, "module");
        MatchStateModule existing = modules.putIfAbsent(type, module);
        if (existing != null) {
            throw new IllegalStateException("duplicate match state module " + type.getName());
        }
    }

    @Override
    public final <T extends MatchStateModule> boolean hasModule(Class<T> type) {
        Objects.requireNonNull(type, "type");
        return modules.containsKey(type);
    }

    @Override
    public final <T extends MatchStateModule> T requireModule(Class<T> type) {
        Objects.requireNonNull(type, "type");
        MatchStateModule module = modules.get(type);
        if (module == null) {
            throw new IllegalStateException("missing match state module " + type.getName());
        }
        // The cast re-checks at runtime that the stored module matches the requested type.
        return type.cast(module);
    }
}
