/*
 * Bundles the helm drive settings into a record whose constructor copies the direction and the
 * tuning properties. A null direction becomes forward (0,0,1), and a null property set becomes the
 * defaults. DISABLED is one shared inactive instance.
 */
package com.brabefen.taov.weapons.content.helm;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record PlayerHelmPhysicsConfig(
        boolean active,
        Vector3dc directionLocal,
        double thrust,
        double pivot,
        double maxThrust,
        double maxPivot,
        PlayerHelmControlProperty property
) {
    private static final Vector3d FORWARD = new Vector3d(0.0, 0.0, 1.0);

    public static final PlayerHelmPhysicsConfig DISABLED = new PlayerHelmPhysicsConfig(
            false,
            FORWARD,
            0.0,
            0.0,
            0.0,
            0.0,
            new PlayerHelmControlProperty()
    );

    public PlayerHelmPhysicsConfig {
        // Copying here means changes to the caller's vector or properties after construction do
        // not affect this record.
        directionLocal = directionLocal == null ? new Vector3d(FORWARD) : new Vector3d(directionLocal);
        property = property == null ? new PlayerHelmControlProperty() : property.copy();
    }

    public static PlayerHelmPhysicsConfig disabled() {
        return DISABLED;
    }
}
