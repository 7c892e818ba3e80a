/*
 * Per-projectile client state for rocket smoke trails, holding the last nozzle position and
 * whether a trail is currently attached.
 */
package com.brabefen.taov.weapons.munitions.client.rocket;

import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;

import net.minecraft.world.phys.Vec3;

final class TaovRocketClientState extends MunitionClientState {
    private Vec3 previousNozzle;
    private boolean trailAttached;

    Vec3 previousNozzle() {
        return previousNozzle;
    }

    void attachTrail(Vec3 nozzle) {
        previousNozzle = nozzle;
        trailAttached = true;
    }

    /**
     * Clears only the anchor and leaves the attached flag set, unlike detachTrail, which clears
     * both.
     */
    void resetTrailAnchor() {
        previousNozzle = null;
    }

    boolean trailAttached() {
        return trailAttached;
    }

    void detachTrail() {
        previousNozzle = null;
        trailAttached = false;
    }
}
