// Stand-in for Registrate's NonNullBiFunction: a two-argument function whose arguments and result are never null.
package com.tterrag.registrate.util.nullness;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NonNullBiFunction<T, U, R> {
    @NotNull R apply(@NotNull T t, @NotNull U u);
}
