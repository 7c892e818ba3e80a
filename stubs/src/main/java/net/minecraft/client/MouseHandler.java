// Stand-in for Minecraft's MouseHandler: accumulates mouse movement and turns the local player by it.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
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
