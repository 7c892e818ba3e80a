// Stand-in for Synaxis' client ControlChairInputManager API: the local player's chair snapshot, and raw chair input posted as events on the game bus.
package com.brabefen.synaxis.api.controlchair;


import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputAction;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawKeyEvent;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawMouseScrollEvent;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client reads the session the server holds for the local player (both run in one process). */
public final class ControlChairInputManager {
    /** The mappings the seated pilot held down at the last client tick, whose release is still to post. */
    private static final Set<KeyMapping> HELD = new HashSet<>();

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

    /**
     * Each client tick, every key the seated local player holds down is posted as a raw key press
     * at their chair (the key's code, scan code 0), and every key held at the last tick and let go
     * since as a release; nothing is posted off a chair.
     */
    public static void postRawKeys(ClientTickEvent.Post event) {
        Optional<ControlChairInputSnapshot> seated = clientSnapshot();
        if (seated.isEmpty()) {
            HELD.clear();
            return;
        }
        ControlChairInputSnapshot chair = seated.get();
        ControlChairRawInputSnapshot snapshot = new ControlChairRawInputSnapshot(chair.playerId(), chair.chairPos(), chair.acceptingInput());
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.isDown()) {
                HELD.add(mapping);
                NeoForge.EVENT_BUS.post(new ControlChairRawKeyEvent(chair.playerId(), snapshot, mapping.getKey().getValue(), 0,
                    ControlChairRawInputAction.PRESS));
            } else if (HELD.remove(mapping)) {
                NeoForge.EVENT_BUS.post(new ControlChairRawKeyEvent(chair.playerId(), snapshot, mapping.getKey().getValue(), 0,
                    ControlChairRawInputAction.RELEASE));
            }
        }
    }

    /** A scroll of the seated local player is posted as a raw scroll at their chair. */
    public static void postRawScroll(InputEvent.MouseScrollingEvent event) {
        clientSnapshot().ifPresent(chair -> NeoForge.EVENT_BUS.post(new ControlChairRawMouseScrollEvent(chair.playerId(),
            new ControlChairRawInputSnapshot(chair.playerId(), chair.chairPos(), chair.acceptingInput()),
            event.getScrollDeltaX(), event.getScrollDeltaY())));
    }
}
