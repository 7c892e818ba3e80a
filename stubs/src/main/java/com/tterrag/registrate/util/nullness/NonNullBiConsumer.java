// Stand-in for Registrate's NonNullBiConsumer: a two-argument consumer whose arguments are never null.
package com.tterrag.registrate.util.nullness;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NonNullBiConsumer<T, U> {
    void accept(@NotNull T t, @NotNull U u);
}
