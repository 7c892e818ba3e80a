// Stand-in for Synaxis' ControlChairRawKeyEvent: a raw key action made by a seated player, posted on the game bus.
package com.brabefen.synaxis.api.controlchair.raw.event;

import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputAction;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;

import java.util.UUID;

import net.neoforged.bus.api.Event;

public class ControlChairRawKeyEvent extends Event {
    private final UUID playerId;
    private final ControlChairRawInputSnapshot snapshot;
    private final int key;
    private final int scanCode;
    private final ControlChairRawInputAction action;

    public ControlChairRawKeyEvent(UUID playerId, ControlChairRawInputSnapshot snapshot, int key, int scanCode, ControlChairRawInputAction action) {
        this.playerId = playerId;
        this.snapshot = snapshot;
        this.key = key;
        this.scanCode = scanCode;
        this.action = action;
    }

    public UUID playerId() {
        return playerId;
    }

    public ControlChairRawInputSnapshot snapshot() {
        return snapshot;
    }

    public int key() {
        return key;
    }

    public int scanCode() {
        return scanCode;
    }

    public ControlChairRawInputAction action() {
        return action;
    }
}
