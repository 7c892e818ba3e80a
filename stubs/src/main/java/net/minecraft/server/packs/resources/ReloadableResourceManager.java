// Stand-in for Minecraft's ReloadableResourceManager: a resource manager that keeps reload listeners and runs them on reload.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager {
    private final ResourceManager packs;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public ReloadableResourceManager(ResourceManager packs) {
        this.packs = packs;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        return packs.listResources(path, filter);
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Runs every registered listener against the packs, in registration order. */
    public void reload() {
        listeners.forEach(listener -> listener.reload(this));
    }
}
