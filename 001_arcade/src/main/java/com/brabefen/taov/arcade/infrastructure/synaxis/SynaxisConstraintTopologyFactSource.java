/*
 * Reports joints the physics backend has removed as BodyConstraintDamageFact records, which it
 * publishes to the arcade host for the event's server. register() hooks the topology handler once.
 * For each event, facts() runs every removed edge through fact(), which filters by cause and edge,
 * and kind() and cause() convert the Synaxis enums to arcade ones.
 */
package com.brabefen.taov.arcade.infrastructure.synaxis;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyCause;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyContext;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.fact.ArcadeConstraintDamageCause;
import com.brabefen.taov.arcade.runtime.fact.ArcadeConstraintKind;
import com.brabefen.taov.arcade.runtime.fact.BodyConstraintDamageFact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class SynaxisConstraintTopologyFactSource {
    private static boolean registered;

    private SynaxisConstraintTopologyFactSource() {
    }

    /**
     * The static flag makes repeat calls do nothing, so only one handler is registered.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        SynaxisPhysics.constraintTopologyEvents().register(
                TaovArcade.id("v4_constraint_damage"),
                SynaxisConstraintTopologyFactSource::onTopologyChanged
        );
    }

    private static void onTopologyChanged(ConstraintTopologyContext context) {
        Objects.requireNonNull(context, "context");
        // Computed before looking up the host. Events with nothing to report return before the
        // server lookup.
        List<BodyConstraintDamageFact> facts = facts(context.cause(), context.removedEdges());
        if (facts.isEmpty()) {
            return;
        }
        ArcadeServerHosts.find(context.level().getServer()).ifPresent(host -> facts.forEach(host::publish));
    }

    static List<BodyConstraintDamageFact> facts(
            ConstraintTopologyCause cause,
            Collection<ConstraintTopologyEdge> removedEdges
    ) {
        // A null or empty edge collection gives an empty list, not an exception.
        if (removedEdges == null || removedEdges.isEmpty()) {
            return List.of();
        }
        ArrayList<BodyConstraintDamageFact> facts = new ArrayList<>();
        for (ConstraintTopologyEdge edge : removedEdges) {
            fact(cause, edge).ifPresent(facts::add);
        }
        // Returns an unmodifiable snapshot. For example, removed edges {FIXED A–B, NO_CONTACT A–C,
        // ROTARY A–ground} give a list holding only the A–B fact.
        return List.copyOf(facts);
    }

    static Optional<BodyConstraintDamageFact> fact(ConstraintTopologyCause cause, ConstraintTopologyEdge edge) {
        // Only BACKEND_REMOVED produces facts. Any other cause, including null, a null edge, or a
        // NO_CONTACT edge gives empty.
        if (cause != ConstraintTopologyCause.BACKEND_REMOVED || edge == null || edge.kind() == ConstraintKind.NO_CONTACT) {
            return Optional.empty();
        }
        BodyId bodyA = edge.bodyA();
        BodyId bodyB = edge.bodyB();
        // Edges that touch ground, or that join a body to itself (same id on both ends), are not
        // damage between two bodies.
        if (bodyA.isGround() || bodyB.isGround() || bodyA.id().equals(bodyB.id())) {
            return Optional.empty();
        }
        return Optional.of(new BodyConstraintDamageFact(
                bodyA.id(),
                bodyB.id(),
                kind(edge.kind()),
                cause(cause)
        ));
    }

    /**
     * Maps each constant to the arcade constant of the same name. A null kind throws
     * NullPointerException.
     */
    static ArcadeConstraintKind kind(ConstraintKind kind) {
        return switch (Objects.requireNonNull(kind, "kind")) {
            case FIXED -> ArcadeConstraintKind.FIXED;
            case FREE -> ArcadeConstraintKind.FREE;
            case NO_CONTACT -> ArcadeConstraintKind.NO_CONTACT;
            case ROTARY -> ArcadeConstraintKind.ROTARY;
            case GENERIC -> ArcadeConstraintKind.GENERIC;
        };
    }

    /**
     * Same name-for-name mapping for every topology cause. A null cause throws
     * NullPointerException.
     */
    static ArcadeConstraintDamageCause cause(ConstraintTopologyCause cause) {
        return switch (Objects.requireNonNull(cause, "cause")) {
            case BACKEND_ADDED -> ArcadeConstraintDamageCause.BACKEND_ADDED;
            case BACKEND_REMOVED -> ArcadeConstraintDamageCause.BACKEND_REMOVED;
            case BODY_UNLOADED -> ArcadeConstraintDamageCause.BODY_UNLOADED;
            case BODY_REMOVED -> ArcadeConstraintDamageCause.BODY_REMOVED;
            case HANDLE_REFRESH -> ArcadeConstraintDamageCause.HANDLE_REFRESH;
            case HANDLE_PRUNE -> ArcadeConstraintDamageCause.HANDLE_PRUNE;
        };
    }
}
