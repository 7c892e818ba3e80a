// Stand-in for LowDragLib2's GUIContext: what an element's draw call gets (graphics, client, mouse).
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class GUIContext {
    public final GuiGraphics graphics;
    public final Minecraft mc;
    public final int mouseX, mouseY;
    public final float partialTick;

    public GUIContext(GuiGraphics graphics, Minecraft mc, int mouseX, int mouseY, float partialTick) {
        this.graphics = graphics;
        this.mc = mc;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partialTick = partialTick;
    }
}
