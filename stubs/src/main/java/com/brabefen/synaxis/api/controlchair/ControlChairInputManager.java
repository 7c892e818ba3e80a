// Stand-in for Synaxis' client ControlChairInputManager API: the local player's chair snapshot, and raw chair input posted as events on the game bus.
package com.brabefen.synaxis.api.controlchair;


import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** The client reads the session the server holds for the local player (both run in one process). */
public final class ControlChairInputManager {
    private ControlChairInputManager() {
    }

    public static Optional<ControlChairInputSnapshot> clientSnapshot() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return Optional.empty();
        }
        return com.brabefen.synaxis.foundation.input.ControlChairInputManager.sessionOf(player.getUUID())
            .map(session -> new ControlChairInputSnapshot(
                session.playerId(), session.chairPos(), session.acceptingInput(), session.viewMode()));
    }
}
