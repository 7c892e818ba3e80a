// Stand-in for Minecraft's Holder: a reference to a registry value, here always bound to the value itself.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    /** A holder named by its registry key. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
    }
}
