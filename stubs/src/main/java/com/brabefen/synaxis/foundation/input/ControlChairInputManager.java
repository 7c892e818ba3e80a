// Stand-in for Synaxis' server-side ControlChairInputManager: control-chair sessions kept in a map by chair position.
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ControlChairInputManager {
    private static final Map<WorldBlockPos, ControlChairSession> SESSIONS = new ConcurrentHashMap<>();

    private ControlChairInputManager() {
    }

    /** Seats the session's player at its chair, ending that player's session at any other chair. */
    public static void open(ControlChairSession session) {
        SESSIONS.values().removeIf(existing -> existing.playerId().equals(session.playerId()));
        SESSIONS.put(session.chairPos(), session);
    }

    public static void close(WorldBlockPos chairPos) {
        SESSIONS.remove(chairPos);
    }

    public static Optional<ControlChairSession> sessionAt(WorldBlockPos chairPos) {
        return Optional.ofNullable(SESSIONS.get(chairPos));
    }

    public static Optional<ControlChairSession> sessionOf(UUID playerId) {
        return SESSIONS.values().stream().filter(session -> session.playerId().equals(playerId)).findFirst();
    }
}
