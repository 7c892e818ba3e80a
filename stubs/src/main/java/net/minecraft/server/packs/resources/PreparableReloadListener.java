// Stand-in for Minecraft's PreparableReloadListener: something rebuilt from the packs on each reload; the start calls reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Runs the whole reload at once on the calling thread (no preparation barrier or executors). */
    void reload(ResourceManager manager);
}
