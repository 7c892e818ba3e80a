// Stand-in for Synaxis' ViewPoseResolver: turns a view mode, yaw and pitch into a world orientation relative to a body.
package com.brabefen.synaxis.foundation.camera;

import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/** Minecraft's angle convention: yaw 0 looks along +Z, yaw 90 along -X, positive pitch looks down. */
public final class ViewPoseResolver {
    private ViewPoseResolver() {
    }

    public static Quaterniondc renderTransform(PhysicsRenderView view) {
        return view.orientation();
    }

    /** The front third-person view looks back at the viewer, as Minecraft's does. */
    public static Quaterniond resolve(ViewMode mode, float yaw, float pitch, Quaterniondc bodyOrientation) {
        boolean front = mode == ViewMode.THIRD_PERSON_FRONT;
        return new Quaterniond(bodyOrientation)
            .rotateY(Math.toRadians(-(front ? yaw + 180.0F : yaw)))
            .rotateX(Math.toRadians(front ? -pitch : pitch));
    }

    public enum ViewMode {
        FIRST_PERSON,
        THIRD_PERSON_BACK,
        THIRD_PERSON_FRONT
    }

    public record CapturedViewInput(ViewMode mode, float yaw, float pitch) {
    }
}
