// Stand-in for LowDragLib2's ResourceTexture: a texture named by its resource location (nothing is drawn).
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.resources.ResourceLocation;

public record ResourceTexture(ResourceLocation location) implements IGuiTexture {
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public IGuiTexture copy() {
        return new ResourceTexture(location);
    }
}
