// Stand-in for Synaxis' ControlChairSessionEndedEvent: a player's chair session ended (posted on the game bus).
package com.brabefen.synaxis.api.controlchair.event;

import com.brabefen.synaxis.api.controlchair.ControlChairSessionEndReason;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.UUID;

import net.neoforged.bus.api.Event;

public class ControlChairSessionEndedEvent extends Event {
    private final ControlChairEventSource source;
    private final UUID playerId;
    private final WorldBlockPos chairPos;
    private final ControlChairSessionEndReason reason;

    public ControlChairSessionEndedEvent(ControlChairEventSource source, UUID playerId, WorldBlockPos chairPos, ControlChairSessionEndReason reason) {
        this.source = source;
        this.playerId = playerId;
        this.chairPos = chairPos;
        this.reason = reason;
    }

    public ControlChairEventSource source() {
        return source;
    }

    public UUID playerId() {
        return playerId;
    }

    public WorldBlockPos chairPos() {
        return chairPos;
    }

    public ControlChairSessionEndReason reason() {
        return reason;
    }
}
