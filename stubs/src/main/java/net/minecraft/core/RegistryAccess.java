// Stand-in for Minecraft's RegistryAccess: all registries are the built-in ones, so it carries no state.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
