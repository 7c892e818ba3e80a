// Stand-in for Synaxis' client ControlChairInputManager API: the local player's chair snapshot, and raw chair input posted as events on the game bus.
package com.brabefen.synaxis.api.controlchair;

import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputAction;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawKeyEvent;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawMouseScrollEvent;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.common.NeoForge;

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

    /** Posts a key press, repeat or release made while seated; false when the player is not seated. */
    public static boolean postRawKey(int key, int scanCode, ControlChairRawInputAction action) {
        return rawSnapshot().map(snapshot -> NeoForge.EVENT_BUS.post(
            new ControlChairRawKeyEvent(snapshot.playerId(), snapshot, key, scanCode, action))).isPresent();
    }

    public static boolean postRawScroll(double deltaX, double deltaY) {
        return rawSnapshot().map(snapshot -> NeoForge.EVENT_BUS.post(
            new ControlChairRawMouseScrollEvent(snapshot.playerId(), snapshot, deltaX, deltaY))).isPresent();
    }

    private static Optional<ControlChairRawInputSnapshot> rawSnapshot() {
        return clientSnapshot().map(snapshot -> new ControlChairRawInputSnapshot(
            snapshot.playerId(), snapshot.chairPos(), snapshot.acceptingInput()));
    }
}
