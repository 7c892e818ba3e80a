/*
 * Draws rocket exhaust flames as colored translucent quads. render moves the pose to the
 * projectile relative to the camera, rotates it by the projectile's orientation and hands each
 * plume to renderPlume. renderPlume builds two unit side vectors perpendicular to the plume
 * direction, rolls them, and picks the boxed-beam or rotating-cross shape. Both shapes come down
 * to renderBeam (a square tapered tube, optionally with two crossed plates through its axis) and
 * renderCrossBlade. These emit four-vertex quads whose start and end colors are blended along the
 * flame's length.
 */
package com.brabefen.taov.weapons.munitions.client.rocket;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

public final class RocketExhaustRenderer {
    /**
     * Plumes farther than 768 blocks from the camera are skipped; comparing squared distances
     * avoids a square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQUARED = 768.0 * 768.0;

    private RocketExhaustRenderer() {
    }

    public static void render(
            ClientProjectileRenderContext context,
            Vec3 position,
            Quaterniond orientation,
            RocketExhaustLayout layout,
            double animationTicks,
            long visualSeed
    ) {
        if (position.distanceToSqr(context.cameraPosition()) > MAX_RENDER_DISTANCE_SQUARED) {
            return;
        }

        // Flicker stays between 0.80 and 1.04 and scales flame lengths; the seed (the projectile
        // id) shifts the phase of each sine per projectile.
        double flicker = 0.92
                + 0.08 * Math.sin(animationTicks * 2.37 + visualSeed * 0.173)
                + 0.04 * Math.sin(animationTicks * 5.11 + visualSeed * 0.071);
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        // The pose is positioned relative to the camera, so vertices are given in the rocket's
        // local frame after the rotation below.
        poseStack.translate(
                position.x - context.cameraPosition().x,
                position.y - context.cameraPosition().y,
                position.z - context.cameraPosition().z);
        // The double quaternion is cast to float and renormalized before being applied to the
        // pose.
        poseStack.mulPose(toFloat(orientation));

        // One lightning buffer serves all plumes; vertex() supplies only position and color, which
        // is what this render type takes.
        VertexConsumer buffer = context.bufferSource().getBuffer(RenderType.lightning());
        Matrix4f pose = poseStack.last().pose();
        for (RocketExhaustLayout.Plume plume : layout.plumes(animationTicks)) {
            renderPlume(pose, buffer, plume, flicker);
        }

        // Popping restores the caller's pose after all plumes are emitted.
        poseStack.popPose();
    }

    private static void renderPlume(Matrix4f pose, VertexConsumer buffer, RocketExhaustLayout.Plume plume, double flicker) {
        Vector3d direction = new Vector3d(plume.directionX(), plume.directionY(), plume.directionZ());
        // A zero-length direction cannot be normalized, so such a plume draws nothing.
        if (direction.lengthSquared() < 1.0e-8) {
            return;
        }
        direction.normalize();

        // Build a basis perpendicular to the plume direction, then roll it.
        Vector3d worldUp = Math.abs(direction.y) < 0.9 ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0);
        // The helper up vector is the X axis when the direction is within about 26° of vertical,
        // so the cross product never nears zero; for direction (0, 0, -1) this gives sideA = (1,
        // 0, 0) and sideB = (0, -1, 0).
        Vector3d sideA = direction.cross(worldUp, new Vector3d()).normalize();
        Vector3d sideB = direction.cross(sideA, new Vector3d()).normalize();
        rotateBasis(sideA, sideB, plume.rollRadians());

        Vector3d origin = new Vector3d(plume.originX(), plume.originY(), plume.originZ());
        // Any shape other than ROTATING_CROSS falls through to the boxed beam.
        if (plume.shape() == RocketExhaustLayout.Shape.ROTATING_CROSS) {
            renderRotatingCross(pose, buffer, plume, origin, direction, sideA, sideB, flicker);
            return;
        }

        renderBoxedBeam(pose, buffer, plume, origin, direction, sideA, sideB, flicker);
    }

    private static void renderBoxedBeam(Matrix4f pose, VertexConsumer buffer, RocketExhaustLayout.Plume plume,
                                        Vector3d origin, Vector3d direction, Vector3d sideA, Vector3d sideB, double flicker) {
        // For the axial layout this gives a 0.65-block transition, outer start radius 0.8, core
        // start radius 0.5 and nozzle radius 0.13.
        double transitionLength = plume.transitionLength() * plume.lengthScale();
        double outerStartRadius = 0.8 * plume.widthScale();
        double coreStartRadius = 0.5 * plume.widthScale();
        Vector3d transitionCenter = new Vector3d(direction).mul(transitionLength).add(origin);

        // The bright nozzle beam widens into the tapering outer and core flame beams.
        renderBeam(pose, buffer, origin, direction, sideA, sideB, transitionLength, plume.nozzleRadius(), outerStartRadius,
                255, 250, 206, 235, 255, 220, 96, 145, false);
        // The inner nozzle beam is 72% as wide and also gets crossed plates, unlike the outer one.
        renderBeam(pose, buffer, origin, direction, sideA, sideB, transitionLength, plume.nozzleRadius() * 0.72, coreStartRadius,
                255, 255, 244, 255, 255, 248, 194, 220, true);

        // The flame beams start where the nozzle beams end; at flicker 1.0 the outer one runs 6
        // blocks from radius 0.8 down to 0.064, and end alpha 0 fades it out.
        renderBeam(pose, buffer, transitionCenter, direction, sideA, sideB, 6.0 * plume.lengthScale() * flicker, outerStartRadius,
                outerStartRadius * 0.08, 255, 224, 104, 155, 255, 202, 64, 0, true);
        renderBeam(pose, buffer, transitionCenter, direction, sideA, sideB, 4.0 * plume.lengthScale() * flicker, coreStartRadius,
                coreStartRadius * 0.08, 255, 255, 232, 230, 255, 238, 154, 0, true);
    }

    private static void renderRotatingCross(Matrix4f pose, VertexConsumer buffer, RocketExhaustLayout.Plume plume,
                                            Vector3d origin, Vector3d direction, Vector3d sideA, Vector3d sideB, double flicker) {
        // The cross shape uses a short 1.2-length core and puts the visual weight on the four
        // blades that start at the transition point.
        double transitionLength = plume.transitionLength() * plume.lengthScale();
        Vector3d transitionCenter = new Vector3d(direction).mul(transitionLength).add(origin);

        renderBeam(pose, buffer, origin, direction, sideA, sideB, transitionLength, plume.nozzleRadius(), 0.22 * plume.widthScale(),
                255, 218, 126, 240, 255, 126, 48, 190, true);
        renderBeam(pose, buffer, transitionCenter, direction, sideA, sideB, 1.2 * plume.lengthScale() * flicker, 0.22 * plume.widthScale(),
                0.035 * plume.widthScale(), 255, 204, 104, 225, 255, 72, 24, 0, true);

        // Four blades at right angles, alternating in brightness.
        double bladeLength = 1.75 * plume.lengthScale() * flicker;
        double bladeInnerRadius = 0.12 * plume.widthScale();
        double bladeOuterRadius = 0.95 * plume.widthScale();
        double bladeHalfThickness = 0.105 * plume.widthScale();
        // Blade k sits at k × 90°: radial = cos θ·sideA + sin θ·sideB, and tangent is radial
        // turned a further 90°, so blade 1 has radial = sideB and tangent = -sideA; odd blades are
        // dimmed to 0.82.
        for (int blade = 0; blade < 4; blade++) {
            double bladeRotation = blade * Math.PI * 0.5;
            Vector3d radial = new Vector3d(sideA).mul(Math.cos(bladeRotation)).fma(Math.sin(bladeRotation), sideB);
            Vector3d tangent = new Vector3d(sideA).mul(-Math.sin(bladeRotation)).fma(Math.cos(bladeRotation), sideB);
            renderCrossBlade(pose, buffer, transitionCenter, direction, radial, tangent, bladeLength,
                    bladeInnerRadius, bladeOuterRadius, bladeHalfThickness, blade % 2 == 0 ? 1.0 : 0.82);
        }
    }

    private static void renderCrossBlade(Matrix4f pose, VertexConsumer buffer, Vector3d origin, Vector3d direction,
                                         Vector3d radial, Vector3d tangent, double length,
                                         double startInnerRadius, double startOuterRadius, double startHalfThickness, double brightness) {
        // Each blade tapers to 10% of its inner radius, 22% of its outer radius and 16% of its
        // half thickness at the far end.
        Vector3d end = new Vector3d(direction).mul(length).add(origin);
        double endInnerRadius = startInnerRadius * 0.10;
        double endOuterRadius = startOuterRadius * 0.22;
        double endHalfThickness = startHalfThickness * 0.16;

        // Corners lie at the inner or outer radius along the radial vector, offset by ± half
        // thickness along the tangent, at both the start and the end station.
        Vector3d startInnerA = bladeCorner(origin, radial, tangent, startInnerRadius, -startHalfThickness);
        Vector3d startInnerB = bladeCorner(origin, radial, tangent, startInnerRadius, startHalfThickness);
        Vector3d startOuterA = bladeCorner(origin, radial, tangent, startOuterRadius, -startHalfThickness);
        Vector3d startOuterB = bladeCorner(origin, radial, tangent, startOuterRadius, startHalfThickness);
        Vector3d endInnerA = bladeCorner(end, radial, tangent, endInnerRadius, -endHalfThickness);
        Vector3d endInnerB = bladeCorner(end, radial, tangent, endInnerRadius, endHalfThickness);
        Vector3d endOuterA = bladeCorner(end, radial, tangent, endOuterRadius, -endHalfThickness);
        Vector3d endOuterB = bladeCorner(end, radial, tangent, endOuterRadius, endHalfThickness);

        // The four quads are the blade's two broad faces, then its outer edge and inner edge;
        // colors are scaled by brightness, alpha is not, and every end alpha is 0.
        gradientQuad(pose, buffer, startInnerA, startOuterA, endOuterA, endInnerA,
                scaledColor(255, brightness), scaledColor(142, brightness), scaledColor(54, brightness), 205,
                scaledColor(232, brightness), scaledColor(48, brightness), scaledColor(18, brightness), 0);
        gradientQuad(pose, buffer, startOuterB, startInnerB, endInnerB, endOuterB,
                scaledColor(255, brightness), scaledColor(142, brightness), scaledColor(54, brightness), 205,
                scaledColor(232, brightness), scaledColor(48, brightness), scaledColor(18, brightness), 0);
        gradientQuad(pose, buffer, startOuterA, startOuterB, endOuterB, endOuterA,
                scaledColor(255, brightness), scaledColor(112, brightness), scaledColor(38, brightness), 185,
                scaledColor(218, brightness), scaledColor(36, brightness), scaledColor(12, brightness), 0);
        gradientQuad(pose, buffer, startInnerB, startInnerA, endInnerA, endInnerB,
                scaledColor(255, brightness), scaledColor(196, brightness), scaledColor(92, brightness), 220,
                scaledColor(244, brightness), scaledColor(72, brightness), scaledColor(24, brightness), 0);
    }

    private static int scaledColor(int color, double brightness) {
        // Brightness is at most 1.0 here, so results stay within 0–255; 142 × 0.82 = 116.44 rounds
        // to 116.
        return (int) Math.round(color * brightness);
    }

    private static Vector3d bladeCorner(Vector3d station, Vector3d radial, Vector3d tangent,
                                        double radius, double tangentOffset) {
        // Returns station + radius·radial + tangentOffset·tangent as a new vector, leaving the
        // inputs unchanged.
        return new Vector3d(station).fma(radius, radial).fma(tangentOffset, tangent);
    }

    private static void rotateBasis(Vector3d sideA, Vector3d sideB, double rollRadians) {
        // Rolls below 1e-8 radians leave the basis unchanged.
        if (Math.abs(rollRadians) < 1.0e-8) {
            return;
        }
        double cosine = Math.cos(rollRadians);
        double sine = Math.sin(rollRadians);
        // Both new vectors must be computed from the unrotated pair, so copies are taken first: A'
        // = cos·A + sin·B and B' = cos·B − sin·A.
        Vector3d originalA = new Vector3d(sideA);
        Vector3d originalB = new Vector3d(sideB);
        sideA.set(originalA).mul(cosine).fma(sine, originalB);
        sideB.set(originalB).mul(cosine).fma(-sine, originalA);
    }

    private static void renderBeam(Matrix4f pose, VertexConsumer buffer, Vector3d origin, Vector3d direction,
                                   Vector3d sideA, Vector3d sideB, double length, double startRadius, double endRadius,
                                   int startRed, int startGreen, int startBlue, int startAlpha,
                                   int endRed, int endGreen, int endBlue, int endAlpha, boolean viewCrossedPlates) {
        // The cross-section is a square with corners at ±radius along both sides, so each corner
        // is radius × √2 from the axis.
        Vector3d end = new Vector3d(direction).mul(length).add(origin);
        Vector3d startNegativeA0 = corner(origin, sideA, sideB, -1.0, -1.0, startRadius);
        Vector3d startPositiveA0 = corner(origin, sideA, sideB, 1.0, -1.0, startRadius);
        Vector3d startPositiveA1 = corner(origin, sideA, sideB, 1.0, 1.0, startRadius);
        Vector3d startNegativeA1 = corner(origin, sideA, sideB, -1.0, 1.0, startRadius);
        Vector3d endNegativeA0 = corner(end, sideA, sideB, -1.0, -1.0, endRadius);
        Vector3d endPositiveA0 = corner(end, sideA, sideB, 1.0, -1.0, endRadius);
        Vector3d endPositiveA1 = corner(end, sideA, sideB, 1.0, 1.0, endRadius);
        Vector3d endNegativeA1 = corner(end, sideA, sideB, -1.0, 1.0, endRadius);

        // These are the four side faces of the tube; its ends stay open.
        gradientQuad(pose, buffer, startNegativeA0, startPositiveA0, endPositiveA0, endNegativeA0,
                startRed, startGreen, startBlue, startAlpha, endRed, endGreen, endBlue, endAlpha);
        gradientQuad(pose, buffer, startPositiveA0, startPositiveA1, endPositiveA1, endPositiveA0,
                startRed, startGreen, startBlue, startAlpha, endRed, endGreen, endBlue, endAlpha);
        gradientQuad(pose, buffer, startPositiveA1, startNegativeA1, endNegativeA1, endPositiveA1,
                startRed, startGreen, startBlue, startAlpha, endRed, endGreen, endBlue, endAlpha);
        gradientQuad(pose, buffer, startNegativeA1, startNegativeA0, endNegativeA0, endNegativeA1,
                startRed, startGreen, startBlue, startAlpha, endRed, endGreen, endBlue, endAlpha);

        if (!viewCrossedPlates) {
            return;
        }

        // The optional plates are two flat quads through the axis, one spanning sideA and one
        // spanning sideB, each tapering from the start radius to the end radius.
        gradientQuad(pose, buffer,
                offset(origin, sideA, -startRadius), offset(origin, sideA, startRadius),
                offset(end, sideA, endRadius), offset(end, sideA, -endRadius),
                startRed, startGreen, startBlue, startAlpha, endRed, endGreen, endBlue, endAlpha);
        gradientQuad(pose, buffer,
                offset(origin, sideB, -startRadius), offset(origin, sideB, startRadius),
                offset(end, sideB, endRadius), offset(end, sideB, -endRadius),
                startRed, startGreen, startBlue, startAlpha, endRed, endGreen, endBlue, endAlpha);
    }

    private static Vector3d corner(Vector3d origin, Vector3d sideA, Vector3d sideB,
                                   double sideAScale, double sideBScale, double radius) {
        // Returns origin + sideAScale·radius·sideA + sideBScale·radius·sideB as a new vector.
        return new Vector3d(origin)
                .fma(sideAScale * radius, sideA)
                .fma(sideBScale * radius, sideB);
    }

    private static Vector3d offset(Vector3d origin, Vector3d side, double distance) {
        return new Vector3d(origin).fma(distance, side);
    }

    private static void gradientQuad(Matrix4f pose, VertexConsumer buffer,
                                     Vector3d firstStart, Vector3d secondStart, Vector3d secondEnd, Vector3d firstEnd,
                                     int startRed, int startGreen, int startBlue, int startAlpha,
                                     int endRed, int endGreen, int endBlue, int endAlpha) {
        // Vertices follow the perimeter (start pair, then end pair in reverse), and the start
        // color goes on the start edge and the end color on the end edge, so color blends along
        // the length.
        vertex(pose, buffer, firstStart, startRed, startGreen, startBlue, startAlpha);
        vertex(pose, buffer, secondStart, startRed, startGreen, startBlue, startAlpha);
        vertex(pose, buffer, secondEnd, endRed, endGreen, endBlue, endAlpha);
        vertex(pose, buffer, firstEnd, endRed, endGreen, endBlue, endAlpha);
    }

    private static void vertex(Matrix4f pose, VertexConsumer buffer, Vector3d position, int red, int green, int blue, int alpha) {
        buffer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z).setColor(red, green, blue, alpha);
    }

    private static Quaternionf toFloat(Quaterniond orientation) {
        // Renormalizing after the cast absorbs the precision lost in going from double to float.
        return new Quaternionf((float) orientation.x, (float) orientation.y, (float) orientation.z, (float) orientation.w).normalize();
    }
}
