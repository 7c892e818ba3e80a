// Stand-in for Shaolib Munitions' MunitionClientState: what a munition's client visual remembers between ticks.
package com.brabefen.shaolib.munitions.projectile.client;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class MunitionClientState {
    private @Nullable Vec3 previousPosition;
    private Vec3 trailVelocity = Vec3.ZERO;
    private int ticks;

    public @Nullable Vec3 previousPosition() {
        return previousPosition;
    }

    public Vec3 trailVelocity() {
        return trailVelocity;
    }

    public int ticks() {
        return ticks;
    }

    void advance(Vec3 position, Vec3 trailVelocity) {
        this.previousPosition = position;
        this.trailVelocity = trailVelocity;
        ticks++;
    }

    void reset() {
        previousPosition = null;
    }
}
