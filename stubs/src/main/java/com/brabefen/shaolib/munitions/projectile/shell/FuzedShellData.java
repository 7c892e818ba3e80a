// Stand-in for Shaolib Munitions' FuzedShellData: the synced data keys of fuzed shells (flight state, tracer, trail velocity).
package com.brabefen.shaolib.munitions.projectile.shell;

import com.brabefen.shaolib.api.projectile.data.ProjectileDataAccessor;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSerializers;
import com.brabefen.shaolib.api.projectile.data.ProjectileSyncPolicy;

import net.minecraft.world.phys.Vec3;

public final class FuzedShellData {
    public static final int STATE_FLYING = 0;
    public static final int STATE_PENETRATING = 1;
    public static final int STATE_DETONATED = 3;
    public static final int STATE_EMBEDDED = 6;

    private static final ProjectileDataSchema.Builder BUILDER = ProjectileDataSchema.builder();
    public static final ProjectileDataAccessor<Integer> STATE =
            BUILDER.define("state", ProjectileDataSerializers.INT, STATE_FLYING, ProjectileSyncPolicy.ON_CHANGE);
    public static final ProjectileDataAccessor<Boolean> TRACER =
            BUILDER.define("tracer", ProjectileDataSerializers.BOOLEAN, false, ProjectileSyncPolicy.SPAWN_ONLY);
    public static final ProjectileDataAccessor<Vec3> TRAIL_VELOCITY =
            BUILDER.define("trail_velocity", ProjectileDataSerializers.VEC3, Vec3.ZERO, ProjectileSyncPolicy.ON_CHANGE);
    public static final ProjectileDataSchema SCHEMA = BUILDER.build();

    private FuzedShellData() {
    }

    /** Flying covers free flight and passing through a pierced block. */
    public static boolean isFlyingState(int state) {
        return state == STATE_FLYING || state == STATE_PENETRATING;
    }
}
