/*
 * Registry of player states keyed by id, kept in first-join order. join creates a new state or
 * reconnects an existing one. The collection and map views are read-only but backed by the live
 * map, so later joins show up in them.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class PlayerStates {
    private final LinkedHashMap<UUID, PlayerState> playersById = new LinkedHashMap<>();

    /**
     * A first join creates a state stamped with gameTick. A rejoin keeps the existing state,
     * including its joinedTick, team, role and life state, and only sets presence to CONNECTED.
     */
    public PlayerState join(UUID playerId, long gameTick) {
        Objects.requireNonNull(playerId, "playerId");
        PlayerState state = playersById.get(playerId);
        if (state == null) {
            state = new PlayerState(playerId, gameTick);
            playersById.put(playerId, state);
        }
        else {
            state.presence(PlayerPresence.CONNECTED, gameTick);
        }
        return state;
    }

    public Optional<PlayerState> player(UUID playerId) {
        return Optional.ofNullable(playersById.get(Objects.requireNonNull(playerId, "playerId")));
    }

    public Collection<PlayerState> players() {
        return Collections.unmodifiableCollection(playersById.values());
    }

    public Map<UUID, PlayerState> playersById() {
        return Collections.unmodifiableMap(playersById);
    }
}
