/*
 * Keeps client-side smoke trails for rocket projectiles and draws them as camera-facing ribbons.
 * Projectile code calls begin, append and detach to add position samples keyed by projectile id.
 * Each client tick drops samples older than the smoke lifetime and removes trails that are
 * detached and empty. Each frame, after translucent blocks, every trail is drawn as a chain of
 * segments between its samples. The trail map is static state shared by all these paths, and it is
 * cleared whenever the tracked level changes or the player logs out.
 */
package com.brabefen.taov.weapons.munitions.client.rocket;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class RocketTrailClientService {
    /**
     * Cap per trail; once a trail holds more than 128 samples, append drops the oldest.
     */
    private static final int MAX_SAMPLES_PER_TRAIL = 128;
    /**
     * A jump longer than 48 blocks between the previous and current positions starts a new run
     * rather than being bridged by a ribbon.
     */
    private static final double MAX_CONNECTED_DISTANCE = 48.0;
    /**
     * Age in ticks at which a sample is fully faded, at its widest and darkest, and is expired by
     * removeExpired.
     */
    private static final double SMOKE_LIFETIME_TICKS = 100.0;
    /**
     * Segments whose midpoint is farther than 768 blocks from the camera are not drawn.
     */
    private static final double MAX_RENDER_DISTANCE_SQUARED = 768.0 * 768.0;
    /**
     * The second, crossed ribbon is drawn only within 256 blocks, so distant smoke costs one
     * ribbon per segment.
     */
    private static final double SECONDARY_RIBBON_DISTANCE_SQUARED = 256.0 * 256.0;
    private static final Map<Long, Trail> TRAILS = new HashMap<>();

    private static ClientLevel trackedLevel;
    private static boolean registered;

    private RocketTrailClientService() {
    }

    /**
     * Guarded by a flag so that repeated calls add each listener only once.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(RocketTrailClientService::onClientTick);
        NeoForge.EVENT_BUS.addListener(RocketTrailClientService::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(RocketTrailClientService::onLoggingOut);
    }

    public static void begin(ClientLevel level, long projectileId, Vec3 position) {
        ensureLevel(level);
        // A sample can arrive before begin; the trail is created on first use either way.
        Trail trail = TRAILS.computeIfAbsent(projectileId, ignored -> new Trail());
        trail.attached = true;
        // The first sample is marked as a break, so no segment is drawn leading into it.
        trail.append(position, level.getGameTime(), true, projectileId);
    }

    public static void append(ClientLevel level, long projectileId, Vec3 previousPosition, Vec3 currentPosition) {
        ensureLevel(level);
        Trail trail = TRAILS.computeIfAbsent(projectileId, ignored -> new Trail());
        trail.attached = true;
        // The jump is measured between the two given positions, not against the last stored
        // sample.
        double distance = previousPosition.distanceTo(currentPosition);
        if (distance > MAX_CONNECTED_DISTANCE) {
            trail.append(currentPosition, level.getGameTime(), true, projectileId);
            return;
        }
        trail.append(currentPosition, level.getGameTime(), false, projectileId);
    }

    public static void detach(ClientLevel level, long projectileId) {
        ensureLevel(level);
        Trail trail = TRAILS.get(projectileId);
        if (trail != null) {
            // Only marks the trail; its samples keep fading, and the tick handler removes it once
            // it is both detached and empty.
            trail.attached = false;
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, all trails and the tracked level are dropped.
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);
        double now = level.getGameTime();
        Iterator<Trail> iterator = TRAILS.values().iterator();
        while (iterator.hasNext()) {
            Trail trail = iterator.next();
            trail.removeExpired(now);
            // Attached trails stay in the map even with no samples, so a live projectile keeps its
            // trail.
            if (!trail.attached && trail.samples.isEmpty()) {
                iterator.remove();
            }
        }
    }

    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || TRAILS.isEmpty()) {
            return;
        }
        ensureLevel(level);

        Vec3 camera = event.getCamera().getPosition();
        // Adding the partial tick to the game time makes ages, drift and fades move smoothly
        // between ticks.
        double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Shifting by the negated camera position lets vertices be given in world coordinates.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(RenderType.debugQuads());
        Matrix4f matrix = poseStack.last().pose();
        for (Trail trail : TRAILS.values()) {
            renderTrail(matrix, consumer, trail, camera, now);
        }
        // Flushes the quads from this frame's trails in one batch before the pose is restored.
        buffers.endBatch(RenderType.debugQuads());
        poseStack.popPose();
    }

    private static void renderTrail(Matrix4f matrix, VertexConsumer consumer, Trail trail, Vec3 camera, double now) {
        // A single sample has no segment to draw.
        if (trail.samples.size() < 2) {
            return;
        }
        Sample previous = null;
        int segmentIndex = 0;
        for (Sample current : trail.samples) {
            // The first sample, and any sample marked breakBefore, only starts a new run; no
            // segment connects it to the sample before it.
            if (previous == null || current.breakBefore) {
                previous = current;
                continue;
            }

            Vec3 start = previous.renderPosition(now);
            Vec3 end = current.renderPosition(now);
            Vec3 midpoint = start.add(end).scale(0.5);
            double cameraDistanceSquared = midpoint.distanceToSqr(camera);
            if (cameraDistanceSquared <= MAX_RENDER_DISTANCE_SQUARED) {
                renderSegment(matrix, consumer, previous, current, start, end, camera, now, cameraDistanceSquared <= SECONDARY_RIBBON_DISTANCE_SQUARED, segmentIndex);
            }
            previous = current;
            segmentIndex++;
        }
    }

    private static void renderSegment(Matrix4f matrix, VertexConsumer consumer, Sample startSample, Sample endSample, Vec3 start, Vec3 end, Vec3 camera, double now, boolean renderSecondaryRibbon, int segmentIndex) {
        Vec3 tangent = end.subtract(start);
        // Samples at nearly the same position give no usable direction, so the segment is skipped.
        if (tangent.lengthSqr() < 1.0E-8) {
            return;
        }
        tangent = tangent.normalize();
        Vec3 toCamera = camera.subtract(start.add(end).scale(0.5));
        // Crossing the segment direction with the direction to the camera gives a side vector
        // across the segment that lies flat to the viewer, so the ribbon faces the camera.
        Vec3 side = tangent.cross(toCamera);
        // When the segment points straight at the camera, world up is used instead, and the X axis
        // if the segment is also vertical.
        if (side.lengthSqr() < 1.0E-8) {
            side = tangent.cross(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.lengthSqr() < 1.0E-8) {
            side = tangent.cross(new Vec3(1.0, 0.0, 0.0));
        }
        side = side.normalize();

        renderSoftRibbon(matrix, consumer, startSample, endSample, start, end, side, now, 1.0);
        if (renderSecondaryRibbon) {
            // The second ribbon is perpendicular to the first, so the smoke still shows volume
            // when seen edge-on.
            Vec3 secondarySide = tangent.cross(side).normalize();
            // The alpha varies per segment between 0.28 and 0.36, scaled by a hash of the segment
            // index, and is the same every frame for the same index.
            double secondaryAlpha = 0.28 + 0.08 * hashUnit(segmentIndex * -7046029254386353131L);
            renderSoftRibbon(matrix, consumer, startSample, endSample, start, end, secondarySide, now, secondaryAlpha);
        }
    }

    private static void renderSoftRibbon(Matrix4f matrix, VertexConsumer consumer, Sample startSample, Sample endSample, Vec3 start, Vec3 end, Vec3 side, double now, double alphaScale) {
        // Ages are clamped at zero, so a sample timestamped slightly ahead of the render time
        // still gets a valid width and fade.
        double startAge = Math.max(0.0, now - startSample.createdAt);
        double endAge = Math.max(0.0, now - endSample.createdAt);
        double startWidth = smokeWidth(startAge);
        double endWidth = smokeWidth(endAge);
        // The width is a half-width offset to each side; at age 0 the ribbon is 0.22 blocks wide.
        Vec3 startOffset = side.scale(startWidth);
        Vec3 endOffset = side.scale(endWidth);

        Vec3 startLeft = start.subtract(startOffset);
        Vec3 startRight = start.add(startOffset);
        Vec3 endLeft = end.subtract(endOffset);
        Vec3 endRight = end.add(endOffset);

        int startAlpha = smokeAlpha(startAge, alphaScale);
        int endAlpha = smokeAlpha(endAge, alphaScale);
        int startColor = smokeColor(startAge);
        int endColor = smokeColor(endAge);

        // Each half runs from a transparent outer edge to the opaque center line, so the ribbon
        // fades toward its edges.
        gradientQuad(matrix, consumer, startLeft, startColor, 0, start, startColor, startAlpha, end, endColor, endAlpha, endLeft, endColor, 0);
        gradientQuad(matrix, consumer, start, startColor, startAlpha, startRight, startColor, 0, endRight, endColor, 0, end, endColor, endAlpha);
    }

    private static double smokeWidth(double age) {
        // Width grows linearly with age and stops at the lifetime: age 0 gives 0.11, age 50 gives
        // 0.11 + 0.5 × 1.15 = 0.685, and age 100 or more gives 1.26.
        double normalizedAge = Math.min(1.0, age / SMOKE_LIFETIME_TICKS);
        return 0.11 + normalizedAge * 1.15;
    }

    private static int smokeAlpha(double age, double scale) {
        double normalizedAge = Math.min(1.0, age / SMOKE_LIFETIME_TICKS);
        // A fade-in over the first 3 ticks is multiplied by a fade-out curve: age 0 gives 0, and
        // age 3 gives about 205 × 0.97^1.35 ≈ 197 at full scale; age 100 or more gives 0.
        double fadeIn = Math.min(1.0, age / 3.0);
        return (int) Math.round(205.0 * fadeIn * Math.pow(1.0 - normalizedAge, 1.35) * scale);
    }

    private static int smokeColor(double age) {
        double normalizedAge = Math.min(1.0, age / SMOKE_LIFETIME_TICKS);
        // Grey level darkens linearly from 104 at age 0 to 68 at the end of the lifetime; age 50
        // gives 86.
        return (int) Math.round(104.0 - normalizedAge * 36.0);
    }

    private static void gradientQuad(Matrix4f matrix, VertexConsumer consumer, Vec3 first, int firstColor, int firstAlpha, Vec3 second, int secondColor, int secondAlpha, Vec3 third, int thirdColor, int thirdAlpha, Vec3 fourth, int fourthColor, int fourthAlpha) {
        vertex(matrix, consumer, first, firstColor, firstAlpha);
        vertex(matrix, consumer, second, secondColor, secondAlpha);
        vertex(matrix, consumer, third, thirdColor, thirdAlpha);
        vertex(matrix, consumer, fourth, fourthColor, fourthAlpha);
    }

    private static void vertex(Matrix4f matrix, VertexConsumer consumer, Vec3 position, int color, int alpha) {
        consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
            .setColor(color, color, color, alpha);
    }

    private static void ensureLevel(ClientLevel level) {
        // The level is compared by identity; a new level object, as on a world or dimension
        // change, drops all trails.
        if (trackedLevel == level) {
            return;
        }
        TRAILS.clear();
        trackedLevel = level;
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        TRAILS.clear();
        trackedLevel = null;
    }

    private static double hashUnit(long value) {
        // Mixes the bits by alternating shifts and multiplies, then keeps 53 bits and scales them
        // to a fraction. The callers use the result to pick a point within a range.
        long mixed = value;
        mixed ^= mixed >>> 33;
        mixed *= -49064778989728563L;
        mixed ^= mixed >>> 33;
        mixed *= -4265267296055464877L;
        mixed ^= mixed >>> 33;
        return (mixed >>> 11 & 0x1FFFFFFFFFFFFFL) * 1.1102230246251565E-16;
    }

    private static final class Trail {
        private final ArrayDeque<Sample> samples = new ArrayDeque<>();
        private long sequence;
        private boolean attached;

        private void append(Vec3 position, double createdAt, boolean breakBefore, long projectileId) {
            // The seed comes from the projectile id and a per-trail counter, so each sample gets
            // its own drift, and the same id and order give the same drift.
            long seed = projectileId * 31L + sequence++;
            double angle = hashUnit(seed) * Math.PI * 2.0;
            double horizontalSpeed = 0.0015 + hashUnit(seed ^ 0xD1B54A32D192ED03L) * 0.0035;
            // Drift per tick is 0.0015 to 0.005 blocks horizontally in a random direction and
            // 0.004 to 0.008 blocks upward, so smoke rises 0.4 to 0.8 blocks over its lifetime.
            Vec3 drift = new Vec3(Math.cos(angle) * horizontalSpeed, 0.004 + hashUnit(seed ^ 0x94D049BB133111EBL) * 0.004, Math.sin(angle) * horizontalSpeed);
            samples.addLast(new Sample(position, drift, createdAt, breakBefore));
            while (samples.size() > MAX_SAMPLES_PER_TRAIL) {
                samples.removeFirst();
            }
        }

        private void removeExpired(double now) {
            // Samples are stored in the order they are created, so expiry only needs to look at
            // the head.
            while (!samples.isEmpty() && now - samples.peekFirst().createdAt > SMOKE_LIFETIME_TICKS) {
                samples.removeFirst();
                if (!samples.isEmpty()) {
                    // The new head is rebuilt with breakBefore set, so the oldest remaining sample
                    // always starts a run.
                    Sample first = samples.removeFirst();
                    samples.addFirst(first.withBreakBefore());
                }
            }
        }
    }

    private record Sample(Vec3 position, Vec3 driftPerTick, double createdAt, boolean breakBefore) {
        private Vec3 renderPosition(double now) {
            // Position moves by a constant drift times age, clamped at zero age.
            return position.add(driftPerTick.scale(Math.max(0.0, now - createdAt)));
        }

        private Sample withBreakBefore() {
            return breakBefore ? this : new Sample(position, driftPerTick, createdAt, true);
        }
    }
}
