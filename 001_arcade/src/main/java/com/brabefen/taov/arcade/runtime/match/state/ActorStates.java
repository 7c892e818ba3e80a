/*
 * Registry of actors keyed by ActorId, with a reverse index from body UUID to owning actor that
 * every body-level lookup and update goes through. Lifecycle, pose and mount observations are
 * routed by body id to the owning actor's BodyState, and each also advances that actor's
 * lastObservedTick. Bodies added straight to an ActorState after registration are not in the
 * index, so lookups by their id find nothing; addBody here adds to both.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.brabefen.taov.arcade.runtime.identity.ActorId;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class ActorStates {
    private final LinkedHashMap<ActorId, ActorState> actorsById = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, ActorId> actorIdByBodyId = new LinkedHashMap<>();

    public void addActor(ActorState actor) {
        Objects.requireNonNull(actor, "actor");
        // Replacing an actor with the same id first drops the old actor's body entries, so body
        // ids it alone had stop resolving; then the new actor's bodies are indexed.
        ActorState previous = actorsById.put(actor.actorId(), actor);
        if (previous != null) {
            previous.bodies().forEach(body -> actorIdByBodyId.remove(body.bodyId()));
        }
        actor.bodies().forEach(body -> actorIdByBodyId.put(body.bodyId(), actor.actorId()));
    }

    public BodyState addBody(ActorId actorId, UUID bodyId, BodyLifecycle lifecycle, long gameTick) {
        ActorState actor = requireActor(actorId);
        // An unknown actor throws; an existing body is reused, and the given lifecycle and tick
        // are applied to it in either case.
        BodyState body = actor.body(bodyId).orElseGet(() -> {
            BodyState created = new BodyState(bodyId, lifecycle, gameTick);
            actor.addBody(created);
            actorIdByBodyId.put(bodyId, actorId);
            return created;
        });
        body.observeLifecycle(lifecycle, gameTick);
        actor.observe(gameTick);
        return body;
    }

    public Optional<ActorState> actor(ActorId actorId) {
        return Optional.ofNullable(actorsById.get(Objects.requireNonNull(actorId, "actorId")));
    }

    public Optional<ActorId> actorIdByBodyId(UUID bodyId) {
        return Optional.ofNullable(actorIdByBodyId.get(Objects.requireNonNull(bodyId, "bodyId")));
    }

    public Optional<ActorState> actorByBodyId(UUID bodyId) {
        return actorIdByBodyId(bodyId).flatMap(this::actor);
    }

    public Optional<BodyState> body(UUID bodyId) {
        return actorByBodyId(bodyId).flatMap(actor -> actor.body(bodyId));
    }

    public void observeBodyLifecycle(UUID bodyId, BodyLifecycle lifecycle, long gameTick) {
        // An unknown body id throws IllegalArgumentException; once body() succeeds, the owning
        // actor has already been resolved.
        BodyState body = body(bodyId).orElseThrow(() -> new IllegalArgumentException("unknown body " + bodyId));
        body.observeLifecycle(lifecycle, gameTick);
        actorByBodyId(bodyId).ifPresent(actor -> actor.observe(gameTick));
    }

    public void observeBodyPose(UUID bodyId, WorldPose pose, long gameTick) {
        BodyState body = body(bodyId).orElseThrow(() -> new IllegalArgumentException("unknown body " + bodyId));
        body.observePose(pose, gameTick);
        actorByBodyId(bodyId).ifPresent(actor -> actor.observe(gameTick));
    }

    public void updateMountSnapshot(UUID bodyId, MountSnapshot mountSnapshot, long gameTick) {
        BodyState body = body(bodyId).orElseThrow(() -> new IllegalArgumentException("unknown body " + bodyId));
        body.updateMountSnapshot(mountSnapshot, gameTick);
        actorByBodyId(bodyId).ifPresent(actor -> {
            actor.observe(gameTick);
            // Also feeds the actor's recent-mount memory; a snapshot with no mounted players
            // leaves that memory as it was.
            actor.observeMountedPlayers(mountSnapshot.mountedPlayers(), gameTick);
        });
    }

    public Collection<ActorState> actors() {
        return Collections.unmodifiableCollection(actorsById.values());
    }

    public Map<ActorId, ActorState> actorsById() {
        return Collections.unmodifiableMap(actorsById);
    }

    public Map<UUID, ActorId> actorIdByBodyId() {
        return Collections.unmodifiableMap(actorIdByBodyId);
    }

    private ActorState requireActor(ActorId actorId) {
        return actor(actorId).orElseThrow(() -> new IllegalArgumentException("unknown actor " + actorId.value()));
    }
}
