// Stand-in for NeoForge's BlockModelProvider: looks up existing block model files by location.
package net.neoforged.neoforge.client.model.generators;

import net.minecraft.resources.ResourceLocation;

public class BlockModelProvider {
    public ModelFile getExistingFile(ResourceLocation location) {
        return new ModelFile(location);
    }
}
