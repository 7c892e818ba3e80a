// Stand-in for Synaxis' CameraRenderPose: where the camera sits and how it is turned for one frame.
package com.brabefen.synaxis.foundation.camera.client;

import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public record CameraRenderPose(
    Vec3 position,
    Quaterniondc orientation,
    ViewRotationMode mode,
    boolean detached,
    double distance
) {
    /**
     * With bodyRelative the view's body orientation is the base, otherwise the world frame. A
     * detached camera backs off by distance along its view direction (forward when reversed, and
     * then it looks back).
     */
    public static CameraRenderPose fromView(
        Vec3 eyePosition,
        ViewRotationMode mode,
        float yaw,
        float pitch,
        PhysicsRenderView view,
        boolean bodyRelative,
        boolean detached,
        boolean thirdPersonReverse,
        double distance
    ) {
        Quaterniond orientation = new Quaterniond(ViewPoseResolver.resolve(
            mode, yaw, pitch, bodyRelative ? ViewPoseResolver.renderTransform(view) : new Quaterniond()).orientation());
        Vec3 position = eyePosition;
        if (detached) {
            Vector3d offset = orientation.transform(new Vector3d(0.0, 0.0, 1.0)).mul(thirdPersonReverse ? distance : -distance);
            position = eyePosition.add(offset.x, offset.y, offset.z);
            if (thirdPersonReverse) {
                orientation.rotateY(Math.PI);
            }
        }
        return new CameraRenderPose(position, orientation, mode, detached, distance);
    }
}
