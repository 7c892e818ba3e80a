// Stand-in for Minecraft's GameRenderer: owns the main camera and computes the field of view; renders nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    /** The camera follows the local player's eyes (first person), refreshed whenever it is asked for. */
    public Camera getMainCamera() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) mainCamera.setup(player, 1.0F);
        return mainCamera;
    }

    /** The player's FOV option when asked to use it, else the fixed 70 degrees. */
    public double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return useFovSetting ? Minecraft.getInstance().options.fov().get() : 70.0;
    }
}
