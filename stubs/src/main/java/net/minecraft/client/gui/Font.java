// Stand-in for Minecraft's Font: measures text with a fixed 6-pixel advance per character and 9-pixel lines; draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    private static final int ADVANCE = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest prefix that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / ADVANCE)));
    }

    /** Wraps at newlines and, within a line, after as many characters as fit in maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : text.getString().split("\n", -1)) {
            for (int start = 0; start == 0 || start < line.length(); start += perLine) {
                String part = line.substring(start, (int) Math.min(line.length(), (long) start + perLine));
                lines.add(Component.literal(part).getVisualOrderText());
            }
        }
        return lines;
    }

    /** Returns the x just past the drawn text. */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
