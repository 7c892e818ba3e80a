/*
 * Draws a small horizontal progress bar centred 10 px below the screen centre for the crosshair
 * widget that ArcadeCrosshairWidgetClientService reports as active, and draws nothing when there
 * is none. The fill width follows the widget's progress and the colour follows its state, painted
 * over a frame one pixel larger on every side.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.hud;

import com.brabefen.taov.arcade.infrastructure.client.ArcadeCrosshairWidgetClientService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws the active crosshair widget (relocator hold, welder) as a progress bar under the
 * crosshair, coloured by its state.
 */
public final class ArcadeCrosshairWidgetRenderer {
    private static final int WIDTH = 32;
    private static final int HEIGHT = 3;
    private static final int OFFSET_Y = 10;

    private ArcadeCrosshairWidgetRenderer() {
    }

    public static void render(Minecraft minecraft, GuiGraphics graphics, float partialTick) {
        if (minecraft.player == null) {
            return;
        }
        ArcadeCrosshairWidgetClientService.active(minecraft).ifPresent(widget -> {
            // Centres the 32 px bar horizontally. A 320-wide GUI gives left = 160 - 16 = 144.
            int left = graphics.guiWidth() / 2 - WIDTH / 2;
            int top = graphics.guiHeight() / 2 + OFFSET_Y;
            // This switch expression has no default, so adding a state constant requires adding a
            // colour here before the code compiles.
            int color = switch (widget.state()) {
                case AVAILABLE -> 0xFF55FF55;
                case ACTIVE -> 0xFF55FFFF;
                case COOLDOWN -> 0xFFFFAA00;
                case BLOCKED -> 0xFFFF5555;
                case UNKNOWN -> 0xFFAAAAAA;
            };
            graphics.fill(left - 1, top - 1, left + WIDTH + 1, top + HEIGHT + 1, 0x80000000);
            // The fill width is round(32 × progress): progress 0.5 gives 16 px, and 0.02 gives
            // round(0.64) = 1 px.
            graphics.fill(left, top, left + (int) Math.round(WIDTH * widget.progress()), top + HEIGHT, color);
        });
    }
}
