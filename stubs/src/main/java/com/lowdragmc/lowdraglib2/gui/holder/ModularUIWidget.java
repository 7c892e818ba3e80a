// Stand-in for LowDragLib2's ModularUI widget: renders the UI tree (each element's draw hook; no pixels).
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ModularUIWidget {
    private final ModularUI ui;

    public ModularUIWidget(ModularUI ui) {
        this.ui = ui;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ui.render(new GUIContext(graphics, Minecraft.getInstance(), mouseX, mouseY, partialTick));
    }
}
