/*
 * Projects a world position onto GUI coordinates through the main camera, using the vertical field
 * of view from the seat optics camera runtime. worldToScreenOrEdge returns either an on-screen
 * point or, for points off screen or behind the camera, a point clamped to the screen border along
 * with the edge it lies on. worldToScreen runs the same projection with no margin and keeps only
 * on-screen results.
 */
package com.brabefen.taov.core.weaponhud.client;

import com.brabefen.taov.core.seatoptics.client.SeatOpticsCameraRuntime;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WeaponHudProjection {
    private WeaponHudProjection() {
    }

    @NotNull
    public static Optional<ScreenPoint> worldToScreen(
        @NotNull Minecraft minecraft,
        @NotNull Vec3 worldPosition,
        int guiWidth,
        int guiHeight
    ) {
        return worldToScreenOrEdge(minecraft, worldPosition, guiWidth, guiHeight, 0)
            .filter(ScreenOrEdgePoint::onScreen)
            .map(point -> new ScreenPoint(point.x(), point.y(), point.depth()));
    }

    @NotNull
    public static Optional<ScreenOrEdgePoint> worldToScreenOrEdge(
        @NotNull Minecraft minecraft,
        @NotNull Vec3 worldPosition,
        int guiWidth,
        int guiHeight,
        int edgeMargin
    ) {
        // A zero or negative GUI size yields no point.
        if (guiWidth <= 0 || guiHeight <= 0) {
            return Optional.empty();
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 relative = worldPosition.subtract(camera.getPosition());
        Vector3f cameraSpace = new Vector3f((float) relative.x, (float) relative.y, (float) relative.z);
        // The conjugate undoes the camera rotation, leaving the view looking down negative z, so
        // depth is positive in front of the camera.
        new Quaternionf(camera.rotation()).conjugate().transform(cameraSpace);

        double depth = -cameraSpace.z();
        if (!Double.isFinite(depth)) {
            return Optional.empty();
        }
        double fov = Math.toRadians(SeatOpticsCameraRuntime.currentFovDegrees());
        // Pixels per camera-space unit at depth one. The same value is used for x, so the field of
        // view is vertical: 90 degrees and a 240 pixel height give 120.
        double scaleY = guiHeight * 0.5D / Math.tan(fov * 0.5D);
        double centerX = guiWidth * 0.5D;
        double centerY = guiHeight * 0.5D;
        if (!Double.isFinite(scaleY) || scaleY <= 0.0D) {
            return Optional.empty();
        }

        // Points nearer than 0.01, behind the camera, or projected outside the GUI fall through to
        // the edge path. y is subtracted because screen y grows downward.
        if (depth > 0.01D) {
            double x = centerX + cameraSpace.x() * scaleY / depth;
            double y = centerY - cameraSpace.y() * scaleY / depth;
            if (Double.isFinite(x)
                && Double.isFinite(y)
                && x >= 0.0D
                && x <= guiWidth
                && y >= 0.0D
                && y <= guiHeight) {
                return Optional.of(new ScreenOrEdgePoint((float) x, (float) y, (float) depth, true, Edge.NONE));
            }
        }

        // Behind the camera the direction is negated, and the 0.01 floor bounds the division near
        // the camera plane.
        double safeDepth = Math.max(Math.abs(depth), 0.01D);
        double directionX = cameraSpace.x() * scaleY / safeDepth;
        double directionY = -cameraSpace.y() * scaleY / safeDepth;
        if (depth <= 0.01D) {
            directionX = -directionX;
            directionY = -directionY;
        }
        if (!Double.isFinite(directionX) || !Double.isFinite(directionY)) {
            return Optional.empty();
        }
        // A point dead ahead or directly behind has no direction, so it is sent to the bottom
        // edge.
        if (Math.abs(directionX) < 0.000001D && Math.abs(directionY) < 0.000001D) {
            directionY = 1.0D;
        }

        // The margin is clamped to between zero and half the smaller GUI side.
        int margin = Math.max(0, Math.min(edgeMargin, Math.min(guiWidth, guiHeight) / 2));
        double halfWidth = Math.max(1.0D, centerX - margin);
        double halfHeight = Math.max(1.0D, centerY - margin);
        double horizontalScale = Math.abs(directionX) < 0.000000001D
            ? Double.POSITIVE_INFINITY
            : halfWidth / Math.abs(directionX);
        double verticalScale = Math.abs(directionY) < 0.000000001D
            ? Double.POSITIVE_INFINITY
            : halfHeight / Math.abs(directionY);
        // Each scale is how far along the direction the ray travels to reach that edge, and the
        // smaller one is hit first. With margin 20 on a 320 by 240 GUI the half extents are 140
        // and 100, so direction (300, 50) gives scales of about 0.47 and 2, landing on the right
        // edge near (300, 143).
        double edgeScale = Math.min(horizontalScale, verticalScale);
        if (!Double.isFinite(edgeScale)) {
            return Optional.empty();
        }
        Edge edge;
        if (horizontalScale <= verticalScale) {
            edge = directionX < 0.0D ? Edge.LEFT : Edge.RIGHT;
        } else {
            edge = directionY < 0.0D ? Edge.TOP : Edge.BOTTOM;
        }
        return Optional.of(new ScreenOrEdgePoint(
            (float) (centerX + directionX * edgeScale),
            (float) (centerY + directionY * edgeScale),
            (float) Math.abs(depth),
            false,
            edge
        ));
    }

    /**
     * NONE marks on-screen points, and the rest name the border an off-screen point was clamped
     * to.
     */
    public enum Edge {
        NONE,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    public record ScreenPoint(float x, float y, float depth) {
    }

    public record ScreenOrEdgePoint(float x, float y, float depth, boolean onScreen, @NotNull Edge edge) {
    }
}
