// Stand-in for Minecraft's Font: measures text with a fixed 6-pixel advance per character; draws nothing.
package net.minecraft.client.gui;

public class Font {
    private static final int ADVANCE = 6;

    public int width(String text) {
        return text.length() * ADVANCE;
    }
}
