// Stand-in for Minecraft's TextureManager: textures kept by location in a map; release closes and forgets one.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    /** Registers under minecraft:dynamic/<prefix>_<n>, n counting up per prefix from 1. */
    public ResourceLocation register(String prefix, DynamicTexture texture) {
        int count = prefixCounts.merge(prefix, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace(
                String.format(Locale.ROOT, "dynamic/%s_%d", prefix, count));
        textures.put(location, texture);
        return location;
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) {
            texture.close();
        }
    }
}
