// Stand-in for Minecraft's MouseHandler: accumulates mouse movement and turns the local player by it; a scroll is posted for listeners.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onMove(double dx, double dy) {
        accumulatedDX += dx;
        accumulatedDY += dy;
    }

    public void onScroll(double deltaY) {
        NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0.0D, deltaY));
    }

    /**
     * The turn event may rescale the sensitivity; one pixel at sensitivity 1 turns one degree.
     */
    public void turnPlayer() {
        CalculatePlayerTurnEvent event = ClientHooks.getTurnPlayerValues(
                minecraft.options.sensitivity().get(),
                minecraft.options.smoothCamera
        );
        double degreesPerPixel = event.getMouseSensitivity();
        LocalPlayer player = minecraft.player;
        if (player != null) {
            player.setYRot(player.getYRot() + (float) (accumulatedDX * degreesPerPixel));
            // Pitch stops at straight up and straight down.
            player.setXRot(Math.clamp(player.getXRot() + (float) (accumulatedDY * degreesPerPixel), -90.0F, 90.0F));
        }
        accumulatedDX = 0.0D;
        accumulatedDY = 0.0D;
    }
}
