// Stand-in for Registrate's NonNullSupplier: a supplier that never returns null, with a memoizing lazy form.
package com.tterrag.registrate.util.nullness;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NonNullSupplier<T> extends Supplier<T> {
    @Override
    @NotNull T get();

    /** Calls the supplier once, on the first get(), and keeps its value. */
    static <T> NonNullSupplier<T> lazy(@NotNull Supplier<T> supplier) {
        return new NonNullSupplier<>() {
            private T value;

            @Override
            public synchronized @NotNull T get() {
                if (value == null) {
                    value = supplier.get();
                }
                return value;
            }
        };
    }
}
