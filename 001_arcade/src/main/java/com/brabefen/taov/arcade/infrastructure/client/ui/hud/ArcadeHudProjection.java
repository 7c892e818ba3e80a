/*
 * Captures the camera and the GUI-scaled window size at one partial tick and maps world points to
 * GUI coordinates with a perspective projection. The projection uses the tangent of half the
 * vertical FOV and the window aspect ratio. Instances come from of(), which returns empty without
 * a level or player. Every value is fixed at construction, so a stale instance keeps projecting
 * against the camera of the frame that built it.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.hud;

import com.brabefen.taov.arcade.mixin.GameRendererAccessor;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ArcadeHudProjection {

    /**
     * Points behind the camera or within 0.05 blocks in front of it are rejected, which keeps the
     * depth division away from zero and stops points behind the view from being mirrored onto the
     * screen.
     */
    private static final double NEAR_DEPTH = 0.05D;

    private final int width;
    private final int height;
    private final Vec3 cameraPosition;
    private final Vec3 forward;
    private final Vec3 right;
    private final Vec3 up;
    private final double tangent;
    private final double aspect;

    private ArcadeHudProjection(Minecraft minecraft, float partialTick) {
        // Clamping to at least 1 keeps the aspect division below finite.
        this.width = Math.max(1, minecraft.getWindow().getGuiScaledWidth());
        this.height = Math.max(1, minecraft.getWindow().getGuiScaledHeight());
        Camera camera = minecraft.gameRenderer.getMainCamera();
        this.cameraPosition = camera.getPosition();
        this.forward = toVec3(camera.getLookVector()).normalize();
        // The camera exposes a left vector, so negating it makes positive x point right on screen.
        this.right = toVec3(camera.getLeftVector()).scale(-1.0D).normalize();
        this.up = toVec3(camera.getUpVector()).normalize();
        // Half-angle tangent of the vertical FOV; for 70° this is tan(35°) ≈ 0.700.
        this.tangent = Math.tan(Math.toRadians(fovDegrees(minecraft, camera, partialTick)) * 0.5D);
        this.aspect = this.width / (double) this.height;
    }

    public static Optional<ArcadeHudProjection> of(Minecraft minecraft, float partialTick) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return Optional.empty();
        }
        return Optional.of(new ArcadeHudProjection(minecraft, partialTick));
    }

    public Optional<ScreenPoint> project(Vec3 world) {
        if (world == null) {
            return Optional.empty();
        }
        Vec3 delta = world.subtract(this.cameraPosition);
        double depth = delta.dot(this.forward);
        if (!Double.isFinite(depth) || depth <= NEAR_DEPTH) {
            return Optional.empty();
        }
        // x and y are normalized coordinates that fall in [-1, 1] when the point is inside the
        // view; points outside that range are still returned, just off screen.
        double x = delta.dot(this.right) / (depth * this.tangent * this.aspect);
        double y = delta.dot(this.up) / (depth * this.tangent);
        if (!Double.isFinite(x) || !Double.isFinite(y)) {
            return Optional.empty();
        }
        // Maps to GUI pixels with y flipped because GUI y grows downward: with width 400, x = 0.5
        // gives 200 + 0.5 × 200 = 300.
        return Optional.of(new ScreenPoint(
            this.width * 0.5D + x * this.width * 0.5D,
            this.height * 0.5D - y * this.height * 0.5D
        ));
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    public Vec3 cameraPosition() {
        return this.cameraPosition;
    }

    public Vec3 forward() {
        return this.forward;
    }

    private static double fovDegrees(Minecraft minecraft, Camera camera, float partialTick) {
        double fov = ((GameRendererAccessor) minecraft.gameRenderer).taovArcade$invokeGetFov(camera, partialTick, true);
        // A non-finite renderer FOV falls back to the options value, and both are floored at 1° so
        // the tangent stays positive.
        return Double.isFinite(fov) ? Math.max(1.0D, fov) : Math.max(1.0D, minecraft.options.fov().get());
    }

    private static Vec3 toVec3(Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    public record ScreenPoint(double x, double y) {

        public int ix() {
            return (int) Math.round(this.x);
        }

        public int iy() {
            return (int) Math.round(this.y);
        }
    }
}
