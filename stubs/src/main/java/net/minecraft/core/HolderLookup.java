// Stand-in for Minecraft's HolderLookup: only the Provider type that save/load methods pass along.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

public interface HolderLookup {
    /** Lookups go to BuiltInRegistries directly, so a provider carries no state. */
    interface Provider {
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
