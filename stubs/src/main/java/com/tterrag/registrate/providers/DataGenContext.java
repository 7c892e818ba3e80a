// Stand-in for Registrate's DataGenContext: the registered entry and its name, handed to a data generator.
package com.tterrag.registrate.providers;

import org.jetbrains.annotations.NotNull;

public class DataGenContext<R, E extends R> {
    private final E entry;
    private final String name;

    public DataGenContext(@NotNull E entry, @NotNull String name) {
        this.entry = entry;
        this.name = name;
    }

    public @NotNull E getEntry() {
        return entry;
    }

    public @NotNull E get() {
        return entry;
    }

    public @NotNull String getName() {
        return name;
    }
}
