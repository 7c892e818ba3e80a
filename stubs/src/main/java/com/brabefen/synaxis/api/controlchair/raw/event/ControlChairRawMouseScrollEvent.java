// Stand-in for Synaxis' ControlChairRawMouseScrollEvent: a mouse scroll made by a seated player, posted on the game bus.
package com.brabefen.synaxis.api.controlchair.raw.event;

import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;

import java.util.UUID;

import net.neoforged.bus.api.Event;

public class ControlChairRawMouseScrollEvent extends Event {
    private final UUID playerId;
    private final ControlChairRawInputSnapshot snapshot;
    private final double deltaX;
    private final double deltaY;

    public ControlChairRawMouseScrollEvent(UUID playerId, ControlChairRawInputSnapshot snapshot, double deltaX, double deltaY) {
        this.playerId = playerId;
        this.snapshot = snapshot;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public UUID playerId() {
        return playerId;
    }

    public ControlChairRawInputSnapshot snapshot() {
        return snapshot;
    }

    public double deltaX() {
        return deltaX;
    }

    public double deltaY() {
        return deltaY;
    }
}
