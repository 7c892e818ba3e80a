// Stand-in for Registrate's RegistryEntry: a handle to a registered object, resolved through its supplier on get().
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import com.tterrag.registrate.util.nullness.NonNullSupplier;

import org.jetbrains.annotations.NotNull;

public class RegistryEntry<R, T extends R> implements NonNullSupplier<T> {
    private final Supplier<? extends T> delegate;

    public RegistryEntry(@NotNull Supplier<? extends T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public @NotNull T get() {
        T value = delegate.get();
        if (value == null) {
            throw new IllegalStateException("Registry entry is not registered yet");
        }
        return value;
    }
}
