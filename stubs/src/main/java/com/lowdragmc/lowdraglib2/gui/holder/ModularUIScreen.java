// Stand-in for LowDragLib2's ModularUIScreen: a Minecraft screen showing one ModularUI; the screen's size,
// ticks, rendering and input go to the UI.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModularUIScreen extends Screen {
    public final ModularUI modularUI;

    public ModularUIScreen(ModularUI modularUI, Component title) {
        super(title);
        this.modularUI = modularUI;
    }

    @Override
    protected void init() {
        modularUI.init(width, height);
    }

    @Override
    public void tick() {
        modularUI.tick();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        modularUI.getWidget().render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return modularUI.keyDown(keyCode) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * In this stub only keys and scrolls reach the UI; clicks and drags stay with Screen's
     * defaults, unlike LowDragLib2, which passes them on.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return modularUI.mouseEvent("mouseWheel", (float) mouseX, (float) mouseY, -1, (float) scrollY);
    }

    @Override
    public void onClose() {
        modularUI.onRemoved();
        super.onClose();
    }
}
