// Stand-in for Registrate's NonNullFunction: a one-argument function whose argument and result are never null.
package com.tterrag.registrate.util.nullness;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    @NotNull R apply(@NotNull T t);
}
