/*
 * Works out who occupies actors from the mount snapshots held on each actor's bodies in
 * ActorStates, and finds riders' teams through PlayerStates. Each query recomputes from the
 * current state and returns an immutable copy, so a result does not follow later changes. The
 * team-based checks all call mountedTeams, which calls mountedPlayers, so they also throw for
 * unknown actors.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class ActorOccupancyView {
    private final ActorStates actors;
    private final PlayerStates players;

    /**
     * Package-private, so views are built only inside this package over shared ActorStates and
     * PlayerStates instances.
     */
    ActorOccupancyView(ActorStates actors, PlayerStates players) {
        this.actors = Objects.requireNonNull(actors, "actors");
        this.players = Objects.requireNonNull(players, "players");
    }

    public Set<UUID> mountedPlayers(ActorId actorId) {
        // An unknown actor throws IllegalArgumentException rather than giving an empty set; the
        // LinkedHashSet merges a player seated on several bodies into one entry.
        ActorState actor = actors.actor(Objects.requireNonNull(actorId, "actorId"))
                .orElseThrow(() -> new IllegalArgumentException("unknown actor " + actorId.value()));
        LinkedHashSet<UUID> mounted = new LinkedHashSet<>();
        actor.bodies().forEach(body -> mounted.addAll(body.mountSnapshot().mountedPlayers()));
        return Set.copyOf(mounted);
    }

    public List<PlayerMountRef> mountsOf(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        ArrayList<PlayerMountRef> mounts = new ArrayList<>();
        // Scans every actor, body and slot and emits one PlayerMountRef per matching slot, so a
        // player held in two seats gives two refs; the tick comes from the body, not the actor.
        actors.actors().forEach(actor -> actor.bodies().forEach(body -> body.mountSnapshot().slots().stream()
                .filter(slot -> slot.occupantPlayerId().filter(playerId::equals).isPresent())
                .forEach(slot -> mounts.add(new PlayerMountRef(
                        actor.actorId(),
                        body.bodyId(),
                        slot.mountId(),
                        slot.tags(),
                        body.lastObservedTick()
                )))));
        return List.copyOf(mounts);
    }

    public Set<TeamId> mountedTeams(ActorId actorId) {
        LinkedHashSet<TeamId> teams = new LinkedHashSet<>();
        // Players with no recorded state or no team are skipped, so an actor carrying only
        // teamless riders reports no teams.
        mountedPlayers(actorId).forEach(playerId -> players.player(playerId)
                .flatMap(PlayerState::teamId)
                .ifPresent(teams::add));
        return Set.copyOf(teams);
    }

    public boolean isEmpty(ActorId actorId) {
        return mountedPlayers(actorId).isEmpty();
    }

    public boolean hasFriendlyOccupant(ActorId actorId, TeamId teamId) {
        return mountedTeams(actorId).contains(Objects.requireNonNull(teamId, "teamId"));
    }

    public boolean hasEnemyOccupant(ActorId actorId, TeamId teamId) {
        Objects.requireNonNull(teamId, "teamId");
        // True when any mounted team differs from teamId; teamless riders never count as enemies
        // here.
        return mountedTeams(actorId).stream().anyMatch(mountedTeam -> !mountedTeam.equals(teamId));
    }

    public boolean isContested(ActorId actorId) {
        // Contested means riders from at least two distinct teams, e.g. teams A and B seated gives
        // size 2 and true.
        return mountedTeams(actorId).size() > 1;
    }
}
