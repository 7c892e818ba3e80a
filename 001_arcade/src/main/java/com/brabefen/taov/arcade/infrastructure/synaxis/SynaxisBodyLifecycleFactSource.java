/*
 * Turns Sable body lifecycle events into BodyLifecycleFact records and publishes them to the
 * arcade host for the event's server. register() hooks the handler once. Each event for a
 * non-ground body maps its reason to a BodyLifecycle and attaches the body's world position if a
 * non-empty view is still available.
 */
package com.brabefen.taov.arcade.infrastructure.synaxis;

import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleContext;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleReason;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.fact.BodyLifecycleFact;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.Optional;

public final class SynaxisBodyLifecycleFactSource {
    /**
     * Set by the first register() call, so later calls do not add the handler again.
     */
    private static boolean registered;

    private SynaxisBodyLifecycleFactSource() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        SynaxisPhysics.bodyLifecycleEvents().register(
                TaovArcade.id("v4_body_lifecycle"),
                SynaxisBodyLifecycleFactSource::onBodyLifecycle
        );
    }

    private static void onBodyLifecycle(PhysicsBodyLifecycleContext context) {
        Objects.requireNonNull(context, "context");
        // The ground body gets no facts.
        if (context.bodyId().isGround()) {
            return;
        }
        // Stays empty when the body has no view or the view is empty. The pose then records the
        // dimension id and the world position.
        Optional<WorldPose> lastKnownPose = SynaxisPhysics.body(context.bodyId())
                .filter(view -> !view.isEmpty())
                .map(view -> new WorldPose(
                        context.level().dimension().location().toString(),
                        view.positionWorld().x(),
                        view.positionWorld().y(),
                        view.positionWorld().z()
                ));
        BodyLifecycleFact fact = new BodyLifecycleFact(
                context.bodyId().id(),
                lifecycle(context.reason()),
                lastKnownPose
        );
        // If the server has no arcade host, the fact is dropped.
        ArcadeServerHosts.find(context.level().getServer()).ifPresent(host -> host.publish(fact));
    }

    /**
     * ADDED maps to LOADED, UNLOADED to UNLOADED and REMOVED to DELETED. A null reason throws
     * NullPointerException.
     */
    static BodyLifecycle lifecycle(PhysicsBodyLifecycleReason reason) {
        return switch (Objects.requireNonNull(reason, "reason")) {
            case ADDED -> BodyLifecycle.LOADED;
            case UNLOADED -> BodyLifecycle.UNLOADED;
            case REMOVED -> BodyLifecycle.DELETED;
        };
    }
}
