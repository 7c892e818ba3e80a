// Stand-in for Minecraft's GuiGraphics: a GUI of a given scaled size; fills, items and text draw nothing.
package net.minecraft.client.gui;

import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    /** Returns the x just past the text, one pixel further with a drop shadow. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }
}
