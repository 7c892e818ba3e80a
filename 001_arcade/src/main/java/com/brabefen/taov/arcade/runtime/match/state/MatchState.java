/*
 * Gathers all of a match's state, with mode-specific state typed by M. Every part is required at
 * construction and is never replaced afterwards. Each accessor returns the same shared instance,
 * so changes made through one caller are visible to every other holder of this MatchState.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import java.util.Objects;

public final class MatchState<M extends MatchModeState> {
    private final CoreMatchState core;
    private final ArenaState arena;
    private final TeamStates teams;
    private final PlayerStates players;
    private final ActorStates actors;
    private final M mode;

    public MatchState(CoreMatchState core, ArenaState arena, TeamStates teams, PlayerStates players, ActorStates actors, M mode) {
        this.core = Objects.requireNonNull(core, "core");
        this.arena = Objects.requireNonNull(arena, "arena");
        this.teams = Objects.requireNonNull(teams, "teams");
        this.players = Objects.requireNonNull(players, "players");
        this.actors = Objects.requireNonNull(actors, "actors");
        this.mode = Objects.requireNonNull(mode, "mode");
    }

    public CoreMatchState core() {
        return core;
    }

    public ArenaState arena() {
        return arena;
    }

    public TeamStates teams() {
        return teams;
    }

    public PlayerStates players() {
        return players;
    }

    public ActorStates actors() {
        return actors;
    }

    public M mode() {
        return mode;
    }

    /**
     * Builds a new view over the current actors and players on every call; the view is not cached.
     */
    public ActorOccupancyView actorOccupancy() {
        return new ActorOccupancyView(actors, players);
    }
}
