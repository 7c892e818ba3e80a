// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the client's render context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What renderers are built with: the client's font. */
    class Context {
        public Font getFont() {
            return Minecraft.getInstance().font;
        }
    }
}
