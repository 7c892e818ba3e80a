// Stand-in for NeoForge's ClientHooks: the client-side event posts Minecraft's code calls into.
package net.neoforged.neoforge.client;

import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** Posts the event so listeners can change the sensitivity MouseHandler.turnPlayer() then uses. */
    public static CalculatePlayerTurnEvent getTurnPlayerValues(double mouseSensitivity, boolean cinematicCameraEnabled) {
        return NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(mouseSensitivity, cinematicCameraEnabled));
    }
}
