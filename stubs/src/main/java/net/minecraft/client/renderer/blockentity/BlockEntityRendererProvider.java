// Stand-in for Minecraft's BlockEntityRendererProvider: makes a block entity renderer from the client's render context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What renderers are built with: the client's font. */
    class Context {
        public Font getFont() {
            return Minecraft.getInstance().font;
        }
    }
}
