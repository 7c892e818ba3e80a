// Stand-in for Minecraft's Camera: an eye position and a yaw/pitch rotation with its look, up and left vectors, or the seated pilot's view Synaxis gives.
package net.minecraft.client;

import com.brabefen.synaxis.compat.cameras.ExternalCameraHook;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f left = new Vector3f();

    public Camera() {
        setRotation(0.0F, 0.0F);
    }

    /**
     * Puts the camera at the entity's eyes, looking where the entity looks (first person), unless
     * Synaxis' camera hook gives a seated pilot's view (its orientation looks along +z).
     */
    public void setup(Entity entity, float partialTick) {
        position = entity.getEyePosition(partialTick);
        setRotation(entity.getYRot(), entity.getXRot());
        ExternalCameraHook.externalCameraProvider(entity, partialTick, position, false, false).ifPresent(pose -> {
            position = pose.position();
            Quaterniondc orientation = pose.orientation();
            rotation.set((float) orientation.x(), (float) orientation.y(), (float) orientation.z(), (float) orientation.w())
                    .rotateY((float) Math.PI);
            updateVectors();
        });
    }

    /**
     * Yaw 0 looks toward +z and positive pitch looks down, as entities do. The rotation maps view
     * space (forward -z, up +y, right +x) to world space.
     */
    private void setRotation(float yRot, float xRot) {
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0.0F);
        updateVectors();
    }

    private void updateVectors() {
        rotation.transform(0.0F, 0.0F, -1.0F, forwards);
        rotation.transform(0.0F, 1.0F, 0.0F, up);
        rotation.transform(-1.0F, 0.0F, 0.0F, left);
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }
}
