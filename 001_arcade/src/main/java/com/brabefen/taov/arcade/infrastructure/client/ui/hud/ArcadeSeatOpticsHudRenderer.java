package com.brabefen.taov.arcade.infrastructure.client.ui.hud;

import com.brabefen.taov.arcade.infrastructure.client.ArcadeSeatCameraRuntime;

import java.util.Locale;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The seat camera's optics readout: a reticle while the scope is on, and the seat FOV and the last
 * rangefinder distance under the crosshair. Draws nothing without a usable seat view.
 */
public final class ArcadeSeatOpticsHudRenderer {
    private static final int RETICLE_COLOR = 0xC0FFFFFF;
    private static final int TEXT_COLOR = 0xFFE0E0E0;

    private ArcadeSeatOpticsHudRenderer() {
    }

    public static void render(Minecraft minecraft, GuiGraphics graphics, float partialTick) {
        if (minecraft.player == null || !ArcadeSeatCameraRuntime.hasUsableSeatView()) {
            return;
        }
        int centerX = graphics.guiWidth() / 2;
        int centerY = graphics.guiHeight() / 2;
        if (ArcadeSeatCameraRuntime.scopeEnabled()) {
            // A thin cross with a gap of 4 px around the centre, so the vanilla crosshair stays visible.
            graphics.fill(centerX - 40, centerY, centerX - 4, centerY + 1, RETICLE_COLOR);
            graphics.fill(centerX + 5, centerY, centerX + 41, centerY + 1, RETICLE_COLOR);
            graphics.fill(centerX, centerY - 40, centerX + 1, centerY - 4, RETICLE_COLOR);
            graphics.fill(centerX, centerY + 5, centerX + 1, centerY + 41, RETICLE_COLOR);
        }
        OptionalDouble fov = ArcadeSeatCameraRuntime.seatFovDegrees();
        OptionalDouble range = ArcadeSeatCameraRuntime.rangefinderDistanceMeters();
        String text = (fov.isPresent() ? String.format(Locale.ROOT, "FOV %.0f°", fov.getAsDouble()) : "")
                + (fov.isPresent() && range.isPresent() ? "  " : "")
                + (range.isPresent() ? String.format(Locale.ROOT, "%.0f m", range.getAsDouble()) : "");
        if (!text.isEmpty()) {
            graphics.drawString(minecraft.font, text, centerX + 8, centerY + 46, TEXT_COLOR, true);
        }
    }
}
