// Stand-in for Synaxis' ViewPoseResolver: turns a view mode, yaw and pitch into a world orientation relative to a body.
package com.brabefen.synaxis.foundation.camera;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Minecraft's angle convention: yaw 0 looks along +Z, yaw 90 along -X, positive pitch looks down. */
public final class ViewPoseResolver {
    private ViewPoseResolver() {
    }

    /** The orientation a body is drawn with. */
    public static Quaterniondc renderTransform(PhysicsRenderView view) {
        return view.orientation();
    }

    /** The orientation of a body as physics holds it. */
    public static Quaterniondc bodyTransform(PhysicsBodyView view) {
        return view.orientation();
    }

    public static ResolvedViewPose resolve(ViewRotationMode mode, float yaw, float pitch, Quaterniondc bodyOrientation) {
        Quaterniond orientation = new Quaterniond(mode == ViewRotationMode.FOLLOW_BODY ? bodyOrientation : new Quaterniond())
            .rotateY(Math.toRadians(-yaw))
            .rotateX(Math.toRadians(pitch));
        return new ResolvedViewPose(orientation, orientation.transform(new Vector3d(0.0, 0.0, 1.0)));
    }

    /** absForward is the unit view direction in world space. */
    public record ResolvedViewPose(Quaterniondc orientation, Vector3d absForward) {
    }

    public record CapturedViewInput(ViewRotationMode mode, float yaw, float pitch) {
    }
}
