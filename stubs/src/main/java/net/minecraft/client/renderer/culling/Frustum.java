// Stand-in for Minecraft's Frustum: tests boxes against the view frustum of a camera-relative matrix.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class Frustum {
    private final FrustumIntersection intersection;
    private double camX;
    private double camY;
    private double camZ;

    /** Both matrices work in camera-relative space: the view rotation and the projection. */
    public Frustum(Matrix4fc frustumMatrix, Matrix4fc projection) {
        intersection = new FrustumIntersection(new Matrix4f(projection).mul(frustumMatrix));
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return intersection.testAab(
                (float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ)
        );
    }
}
