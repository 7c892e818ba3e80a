// Stand-in for Minecraft's HolderLookup: only the Provider type that save/load methods pass along.
package net.minecraft.core;

public interface HolderLookup {
    /** Lookups go to BuiltInRegistries directly, so a provider carries no state. */
    interface Provider {
    }
}
