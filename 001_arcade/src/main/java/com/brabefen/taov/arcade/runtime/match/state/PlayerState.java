/*
 * Tracks one player: a fixed id and join tick, plus presence, team, role and life state. Every
 * setter passes its game tick to touch, so lastStateChangeTick holds the latest tick of any
 * change. A new player starts CONNECTED, with no team or role, in JOINED.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class PlayerState {
    private final UUID playerId;
    private final long joinedTick;
    private long lastStateChangeTick;
    private PlayerPresence presence = PlayerPresence.CONNECTED;
    private Optional<TeamId> teamId = Optional.empty();
    private Optional<RoleId> roleId = Optional.empty();
    private PlayerLifeState lifeState = PlayerLifeState.JOINED;

    public PlayerState(UUID playerId, long joinedTick) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        // A negative join tick is stored as 0, and the last change tick starts at the same value.
        this.joinedTick = Math.max(0L, joinedTick);
        this.lastStateChangeTick = this.joinedTick;
    }

    public UUID playerId() {
        return playerId;
    }

    public long joinedTick() {
        return joinedTick;
    }

    public long lastStateChangeTick() {
        return lastStateChangeTick;
    }

    public PlayerPresence presence() {
        return presence;
    }

    public Optional<TeamId> teamId() {
        return teamId;
    }

    public Optional<RoleId> roleId() {
        return roleId;
    }

    public PlayerLifeState lifeState() {
        return lifeState;
    }

    public void presence(PlayerPresence presence, long gameTick) {
        this.presence = Objects.requireNonNull(presence, "presence");
        touch(gameTick);
    }

    /**
     * A null team clears the assignment; clearing still counts as a change and updates the tick.
     */
    public void teamId(TeamId teamId, long gameTick) {
        this.teamId = Optional.ofNullable(teamId);
        touch(gameTick);
    }

    public void roleId(RoleId roleId, long gameTick) {
        this.roleId = Optional.ofNullable(roleId);
        touch(gameTick);
    }

    public void lifeState(PlayerLifeState lifeState, long gameTick) {
        this.lifeState = Objects.requireNonNull(lifeState, "lifeState");
        touch(gameTick);
    }

    /**
     * Never moves backwards: at 50, a change stamped 40 leaves 50. Setting a field to the value it
     * already holds still advances the tick.
     */
    private void touch(long gameTick) {
        lastStateChangeTick = Math.max(lastStateChangeTick, gameTick);
    }
}
