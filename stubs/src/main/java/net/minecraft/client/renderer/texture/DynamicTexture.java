// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage the code writes; upload sends nothing anywhere.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import org.jetbrains.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    private @Nullable NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this(new NativeImage(width, height));
    }

    public @Nullable NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
