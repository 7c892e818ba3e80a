// Stand-in for Synaxis' server-side ControlChairInputManager: control-chair sessions kept in a map by chair position.
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.api.controlchair.ControlChairSessionEndReason;
import com.brabefen.synaxis.api.controlchair.event.ControlChairEventSource;
import com.brabefen.synaxis.api.controlchair.event.ControlChairSessionEndedEvent;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.neoforge.common.NeoForge;

public final class ControlChairInputManager {
    private static final Map<WorldBlockPos, ControlChairSession> SESSIONS = new ConcurrentHashMap<>();

    private ControlChairInputManager() {
    }

    /** Seats the session's player at its chair, ending that player's session at any other chair. */
    public static void open(ControlChairSession session) {
        releasePlayer(session.playerId(), ControlChairSessionEndReason.CHAIR_CHANGED);
        SESSIONS.put(session.chairPos(), session);
    }

    /** Replaces a session's state (angles, input flag) without ending it. */
    public static void update(ControlChairSession session) {
        SESSIONS.computeIfPresent(session.chairPos(), (pos, old) -> session);
    }

    public static void close(WorldBlockPos chairPos) {
        ControlChairSession session = SESSIONS.remove(chairPos);
        if (session != null) {
            ended(session, ControlChairSessionEndReason.CHAIR_REMOVED);
        }
    }

    /**
     * Ends the player's session. The server and then the client (the same process here) each post
     * a ControlChairSessionEndedEvent on the game bus.
     */
    public static boolean releasePlayer(UUID playerId, ControlChairSessionEndReason reason) {
        List<ControlChairSession> ended = SESSIONS.values().stream().filter(session -> session.playerId().equals(playerId)).toList();
        ended.forEach(session -> {
            SESSIONS.remove(session.chairPos());
            ended(session, reason);
        });
        return !ended.isEmpty();
    }

    private static void ended(ControlChairSession session, ControlChairSessionEndReason reason) {
        for (ControlChairEventSource source : ControlChairEventSource.values()) {
            NeoForge.EVENT_BUS.post(new ControlChairSessionEndedEvent(source, session.playerId(), session.chairPos(), reason));
        }
    }

    public static Optional<ControlChairSession> sessionAt(WorldBlockPos chairPos) {
        return Optional.ofNullable(SESSIONS.get(chairPos));
    }

    public static Optional<ControlChairSession> sessionOf(UUID playerId) {
        return SESSIONS.values().stream().filter(session -> session.playerId().equals(playerId)).findFirst();
    }
}
