/*
 * Relays Sable physics-tick and post-physics-tick callbacks to rotor rig sessions kept in a static
 * list; the hooks are registered lazily on the first add. A session that throws from a callback is
 * marked invalid with the exception's class name and message and is dropped from the list. Later
 * callbacks then skip it, and its owner can read the reason through isInvalid.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards Sable physics substep callbacks to registered rotor rig sessions,
 * only calling sessions whose physics system instance matches.
 */
final class HelicopterWindTunnelSubstepDispatcher {
    /**
     * Copy-on-write: each callback loop walks a snapshot, so removing a failed session mid-loop,
     * or adding one from another thread, does not disturb the iteration.
     */
    private static final CopyOnWriteArrayList<RotorRigSession> SESSIONS = new CopyOnWriteArrayList<>();
    private static boolean registered;

    private HelicopterWindTunnelSubstepDispatcher() {
    }

    /**
     * Synchronized together with the flag so the two event hooks are registered at most once; no
     * path unregisters them.
     */
    static synchronized void registerEvents() {
        if (registered) {
            return;
        }
        registered = true;
        SableEventPlatform.INSTANCE.onPhysicsTick(HelicopterWindTunnelSubstepDispatcher::onPhysicsTick);
        SableEventPlatform.INSTANCE.onPostPhysicsTick(HelicopterWindTunnelSubstepDispatcher::onPostPhysicsTick);
    }

    static void add(RotorRigSession session) {
        registerEvents();
        // addIfAbsent keeps a session from being listed twice, and so from receiving each callback
        // twice.
        SESSIONS.addIfAbsent(session);
    }

    static void remove(RotorRigSession session) {
        SESSIONS.remove(session);
    }

    private static void onPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        for (RotorRigSession session : SESSIONS) {
            // Identity comparison: only sessions bound to the physics system that fired this
            // callback are stepped.
            if (session.physicsSystem() != physicsSystem) {
                continue;
            }
            try {
                session.onPhysicsSubstep(timeStep);
            } catch (RuntimeException exception) {
                session.markInvalid(exception.getClass().getSimpleName() + ": " + exception.getMessage());
                SESSIONS.remove(session);
            }
        }
    }

    private static void onPostPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        for (RotorRigSession session : SESSIONS) {
            if (session.physicsSystem() != physicsSystem) {
                continue;
            }
            try {
                session.onPostPhysicsSubstep(timeStep);
            } catch (RuntimeException exception) {
                session.markInvalid(exception.getClass().getSimpleName() + ": " + exception.getMessage());
                SESSIONS.remove(session);
            }
        }
    }
}
