// Stand-in for Registrate's NonNullConsumer: a consumer whose argument is never null.
package com.tterrag.registrate.util.nullness;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(@NotNull T t);
}
