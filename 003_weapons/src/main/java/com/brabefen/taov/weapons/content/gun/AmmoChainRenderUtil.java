/*
 * Builds and draws a chain of ammo-rack models along a cubic Bézier curve. CurveData.bezier
 * samples the curve into PositionRotation frames through calculateBezierFrame. That method carries
 * a normal from frame to frame by parallel transport and, at the last frame, swaps in the
 * requested end normal. renderChain then draws the AMMO_RACK partial once per frame into the solid
 * buffer, placed at the frame's position and turned by a quaternion built from its normal and
 * direction. All helpers share EPSILON as the squared-length threshold below which a vector counts
 * as degenerate and a fallback axis is used.
 */
package com.brabefen.taov.weapons.content.gun;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brabefen.taov.weapons.registry.TaovWeaponPartialModels;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class AmmoChainRenderUtil {
    /**
     * Compared against squared lengths, so any vector shorter than about 1e-4 is treated as zero.
     */
    private static final double EPSILON = 1e-8;

    private AmmoChainRenderUtil() {
    }

    public static void renderChain(
            @NotNull CurveData data,
            @NotNull PoseStack poseStack,
            @NotNull MultiBufferSource bufferSource,
            int light,
            int overlay
    ) {
        // An empty curve, such as CurveData.EMPTY, draws nothing and never asks for a buffer.
        if (data.points().isEmpty()) {
            return;
        }
        VertexConsumer solid = bufferSource.getBuffer(RenderType.solid());
        for (PositionRotation point : data.points()) {
            // A buffer is fetched inside the loop for each point, before renderAt applies that
            // point's translation and rotation to it.
            SuperByteBuffer buffer = CachedBuffers.partial(TaovWeaponPartialModels.AMMO_RACK, Blocks.AIR.defaultBlockState());
            point.renderAt(buffer, poseStack, solid, light, overlay);
        }
    }

    /**
     * Frames are ordered from the curve's start to its end; bezier produces segments + 1 of them.
     */
    public record CurveData(@NotNull List<PositionRotation> points) {
        public static final CurveData EMPTY = new CurveData(List.of());

        public CurveData {
            // List.copyOf makes the stored list unmodifiable and rejects null elements.
            points = List.copyOf(points);
        }

        public static @NotNull CurveData bezier(
                @NotNull Vector3dc startPos,
                @NotNull Vector3dc startDir,
                @NotNull Vector3dc startNormal,
                @NotNull Vector3dc control0,
                @NotNull Vector3dc control1,
                @NotNull Vector3dc endPos,
                @NotNull Vector3dc endDir,
                @NotNull Vector3dc endNormal,
                int segments
        ) {
            // Segments is clamped to at least 1 so t = i / segments never divides by zero; for
            // example, 0 becomes 1 and yields two frames, start and end.
            return new CurveData(calculateBezierFrame(startPos, startDir, startNormal, control0, control1, endPos, endDir, endNormal, Math.max(1, segments)));
        }
    }

    /**
     * Direction is the unit tangent and normal is a unit vector perpendicular to it; frameRotation
     * maps these onto the model's local Z and X axes.
     */
    public record PositionRotation(@NotNull Vector3dc direction, @NotNull Vector3dc normal, @NotNull Vector3dc position) {
        private void renderAt(
                @NotNull SuperByteBuffer buffer,
                @NotNull PoseStack poseStack,
                @NotNull VertexConsumer vertexConsumer,
                int light,
                int overlay
        ) {
            // The translation is applied before the rotation in the chain, so the model turns at
            // the point instead of being swung around the origin.
            Quaternionf rotation = frameRotation(normal, direction);
            ((SuperByteBuffer)((SuperByteBuffer)buffer
                    .translate(position.x(), position.y(), position.z()))
                    .rotateCentered(rotation))
                    .light(light)
                    .overlay(overlay)
                    .renderInto(poseStack, vertexConsumer);
        }
    }

    /**
     * Frames are spaced evenly in t, not in arc length, so they bunch up where the control points
     * pull the curve tight; segments must be at least 1.
     */
    private static @NotNull List<PositionRotation> calculateBezierFrame(
            @NotNull Vector3dc startPos,
            @NotNull Vector3dc startDir,
            @NotNull Vector3dc startNormal,
            @NotNull Vector3dc control0,
            @NotNull Vector3dc control1,
            @NotNull Vector3dc endPos,
            @NotNull Vector3dc endDir,
            @NotNull Vector3dc endNormal,
            int segments
    ) {
        List<PositionRotation> points = new ArrayList<>(segments + 1);
        // The first tangent comes from startDir rather than the curve's derivative, with +X used
        // if startDir has zero length.
        Vector3d previousTangent = safeNormalize(startDir, new Vector3d(1.0, 0.0, 0.0));
        // The start normal is made perpendicular to the tangent; if it is nearly parallel, nothing
        // is left and fallbackNormal picks one.
        Vector3d normal = projectOntoPlane(startNormal, previousTangent);
        if (normal.lengthSquared() < EPSILON) {
            normal = fallbackNormal(previousTangent);
        }
        normal.normalize();
        for (int i = 0; i <= segments; i++) {
            // For example, 4 segments give t = 0, 0.25, 0.5, 0.75 and 1.
            double t = (double) i / segments;
            Vector3d position = bezierPoint(startPos, control0, control1, endPos, t);
            Vector3d tangent = bezierTangent(startPos, control0, control1, endPos, t);
            // At the endpoints, the given directions replace the derivative so the chain leaves
            // and arrives exactly as requested. At i == 0 the tangent equals previousTangent, so
            // the transport below does not rotate.
            if (i == 0) {
                tangent.set(previousTangent);
            } else if (i == segments) {
                tangent = safeNormalize(endDir, previousTangent);
            }
            // Transport rotates the previous normal by the same turn that takes previousTangent to
            // tangent.
            normal = transportNormal(normal, previousTangent, tangent);
            if (i == segments) {
                // Only the last frame is forced toward endNormal, so any twist left over from
                // transport shows up as a roll jump between the last two links.
                normal = steerTowardEndpointNormal(normal, tangent, endNormal);
            }
            // Each frame gets its own copies because tangent is reused as previousTangent, and
            // safeNormalize can normalize its fallback argument in place.
            points.add(new PositionRotation(new Vector3d(tangent), new Vector3d(normal), position));
            previousTangent = tangent;
        }
        return points;
    }

    // Rotates the normal by the turn between consecutive tangents so the frame twists as little as possible.
    private static @NotNull Vector3d transportNormal(
            @NotNull Vector3d normal,
            @NotNull Vector3d previousTangent,
            @NotNull Vector3d tangent
    ) {
        Vector3d next = new Vector3d(normal);
        Vector3d axis = new Vector3d(previousTangent).cross(tangent);
        double axisLengthSquared = axis.lengthSquared();
        // When the tangents are parallel or exactly opposite, the cross product vanishes and the
        // normal is left unrotated.
        if (axisLengthSquared > EPSILON) {
            axis.normalize();
            // Clamping keeps acos defined when rounding pushes the dot product slightly past ±1,
            // which would otherwise produce NaN.
            double angle = Math.acos(clamp(previousTangent.dot(tangent), -1.0, 1.0));
            next.rotateAxis(angle, axis.x(), axis.y(), axis.z());
        }
        // Reprojecting removes drift so the normal stays perpendicular to the new tangent.
        Vector3d projected = projectOntoPlane(next, tangent);
        if (projected.lengthSquared() < EPSILON) {
            projected = fallbackNormal(tangent);
        }
        projected.normalize();
        // The normal is kept in the same half-space as the incoming one, so a fallback or rounding
        // never flips the chain 180 degrees.
        if (projected.dot(normal) < 0.0) {
            projected.negate();
        }
        return projected;
    }

    /**
     * Returns endNormal made perpendicular to the tangent, with its sign chosen to match the
     * transported normal, so endNormal is honoured only up to sign. If endNormal lies along the
     * tangent, the transported normal is kept.
     */
    private static @NotNull Vector3d steerTowardEndpointNormal(
            @NotNull Vector3d normal,
            @NotNull Vector3d tangent,
            @NotNull Vector3dc endNormal
    ) {
        Vector3d target = projectOntoPlane(endNormal, tangent);
        if (target.lengthSquared() < EPSILON) {
            return normal;
        }
        target.normalize();
        if (target.dot(normal) < 0.0) {
            target.negate();
        }
        return target;
    }

    /**
     * Cubic Bernstein form: B(0) = p0 and B(1) = p3, and at t = 0.5 the weights are 1/8, 3/8, 3/8
     * and 1/8.
     */
    private static @NotNull Vector3d bezierPoint(
            @NotNull Vector3dc p0,
            @NotNull Vector3dc p1,
            @NotNull Vector3dc p2,
            @NotNull Vector3dc p3,
            double t
    ) {
        double u = 1.0 - t;
        double uu = u * u;
        double tt = t * t;
        double uuu = uu * u;
        double ttt = tt * t;
        return new Vector3d(
                uuu * p0.x() + 3.0 * uu * t * p1.x() + 3.0 * u * tt * p2.x() + ttt * p3.x(),
                uuu * p0.y() + 3.0 * uu * t * p1.y() + 3.0 * u * tt * p2.y() + ttt * p3.y(),
                uuu * p0.z() + 3.0 * uu * t * p1.z() + 3.0 * u * tt * p2.z() + ttt * p3.z()
        );
    }

    /**
     * The derivative of bezierPoint is normalized. Wherever it is zero, such as at t = 0 when
     * control0 equals the start, +X is returned instead.
     */
    private static @NotNull Vector3d bezierTangent(
            @NotNull Vector3dc p0,
            @NotNull Vector3dc p1,
            @NotNull Vector3dc p2,
            @NotNull Vector3dc p3,
            double t
    ) {
        double u = 1.0 - t;
        Vector3d tangent = new Vector3d(
                3.0 * u * u * (p1.x() - p0.x()) + 6.0 * u * t * (p2.x() - p1.x()) + 3.0 * t * t * (p3.x() - p2.x()),
                3.0 * u * u * (p1.y() - p0.y()) + 6.0 * u * t * (p2.y() - p1.y()) + 3.0 * t * t * (p3.y() - p2.y()),
                3.0 * u * u * (p1.z() - p0.z()) + 6.0 * u * t * (p2.z() - p1.z()) + 3.0 * t * t * (p3.z() - p2.z())
        );
        return safeNormalize(tangent, new Vector3d(1.0, 0.0, 0.0));
    }

    // Builds an orthonormal basis (x = normal, z = direction) and converts it to a rotation.
    private static @NotNull Quaternionf frameRotation(@NotNull Vector3dc normal, @NotNull Vector3dc direction) {
        Vector3d zNorm = safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0));
        Vector3d xProjected = projectOntoPlane(normal, zNorm);
        // If the normal lies along the direction, fallbackNormal supplies a perpendicular X axis.
        Vector3d xNorm = xProjected.lengthSquared() < EPSILON ? fallbackNormal(zNorm) : xProjected.normalize();
        Vector3d yNorm = new Vector3d(zNorm).cross(xNorm);
        if (yNorm.lengthSquared() < EPSILON) {
            yNorm = new Vector3d(0.0, 1.0, 0.0);
        } else {
            yNorm.normalize();
        }
        // JOML's Matrix3d constructor takes columns, so here the basis vectors land in rows and
        // the matrix is the inverse of the wanted rotation.
        Matrix3d matrix = new Matrix3d(
                xNorm.x(), yNorm.x(), zNorm.x(),
                xNorm.y(), yNorm.y(), zNorm.y(),
                xNorm.z(), yNorm.z(), zNorm.z()
        );
        // Conjugating inverts the unit quaternion, giving the rotation that carries local X onto
        // the normal and local Z onto the direction; it is converted to float for the buffer API.
        return new Quaternionf(new Quaterniond().setFromUnnormalized(matrix)).conjugate();
    }

    /**
     * This subtracts the component along normal, which gives a perpendicular result only when
     * normal has unit length; every caller here passes a unit vector.
     */
    private static @NotNull Vector3d projectOntoPlane(@NotNull Vector3dc value, @NotNull Vector3dc normal) {
        return new Vector3d(value).sub(new Vector3d(normal).mul(value.dot(normal)));
    }

    /**
     * Normally returns a new vector, but in the fallback case it normalizes the fallback object
     * itself and returns that same object.
     */
    private static @NotNull Vector3d safeNormalize(@NotNull Vector3dc value, @NotNull Vector3d fallback) {
        if (value.lengthSquared() < EPSILON) {
            return fallback.normalize();
        }
        return new Vector3d(value).normalize();
    }

    /**
     * Prefers world up projected across the tangent, so a horizontal chain keeps its normal near
     * vertical; a vertical tangent falls back to projecting +X.
     */
    private static @NotNull Vector3d fallbackNormal(@NotNull Vector3dc tangent) {
        Vector3d candidate = projectOntoPlane(new Vector3d(0.0, 1.0, 0.0), tangent);
        if (candidate.lengthSquared() < EPSILON) {
            candidate = projectOntoPlane(new Vector3d(1.0, 0.0, 0.0), tangent);
        }
        if (candidate.lengthSquared() < EPSILON) {
            return new Vector3d(0.0, 0.0, 1.0);
        }
        return candidate.normalize();
    }

    /**
     * Limits value to the range [min, max].
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
