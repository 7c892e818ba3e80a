// Stand-in for NeoForge's CalculatePlayerTurnEvent: lets listeners change the mouse sensitivity used to turn the player.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public final class CalculatePlayerTurnEvent extends Event {
    private double mouseSensitivity;
    private boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
        this.mouseSensitivity = mouseSensitivity;
        this.cinematicCameraEnabled = cinematicCameraEnabled;
    }

    public double getMouseSensitivity() {
        return mouseSensitivity;
    }
}
