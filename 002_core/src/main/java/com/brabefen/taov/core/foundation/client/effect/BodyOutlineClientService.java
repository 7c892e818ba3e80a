package com.brabefen.taov.core.foundation.client.effect;

import com.brabefen.taov.core.foundation.network.ClientboundBodyBlockOutlineRevealPayload;
import com.brabefen.taov.core.foundation.network.ClientboundBodyOutlineRevealPayload;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import foundry.veil.api.client.render.MatrixStack;
import foundry.veil.api.event.VeilRenderLevelStageEvent;
import foundry.veil.platform.VeilEventPlatform;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;
import org.joml.Vector3d;

/**
 * Client side of the outline reveals: keeps each revealed body, or body-local block, with its
 * colour until its expiry tick. Expiry is measured on the client level's game time, like the smoke
 * clouds.
 */
public final class BodyOutlineClientService {
    private static final VeilRenderLevelStageEvent.Stage RENDER_STAGE = VeilRenderLevelStageEvent.Stage.AFTER_LEVEL;

    /**
     * A repeated reveal of the same key replaces the colour and restarts the expiry.
     */
    private static final LinkedHashMap<OutlineKey, Outline> OUTLINES = new LinkedHashMap<>();
    private static boolean eventsRegistered;

    private BodyOutlineClientService() {
    }

    /**
     * Registration is idempotent; later calls are ignored.
     */
    public static void registerEvents() {
        if (eventsRegistered) {
            return;
        }
        eventsRegistered = true;
        VeilEventPlatform.INSTANCE.onVeilRenderLevelStage(BodyOutlineClientService::renderOutlines);
    }

    public static void accept(ClientboundBodyOutlineRevealPayload payload) {
        long expiresAt = currentTick() + payload.ttlTicks();
        for (UUID bodyId : payload.bodyIds()) {
            OUTLINES.put(new OutlineKey(payload.levelId(), bodyId, null), new Outline(payload.color(), expiresAt));
        }
    }

    public static void accept(ClientboundBodyBlockOutlineRevealPayload payload) {
        OUTLINES.put(
                new OutlineKey(payload.levelId(), payload.bodyId(), payload.localPos()),
                new Outline(payload.color(), currentTick() + payload.ttlTicks())
        );
    }

    public static void clientTick() {
        if (Minecraft.getInstance().level == null) {
            clear();
            return;
        }
        prune(currentTick());
    }

    public static void clear() {
        OUTLINES.clear();
    }

    /**
     * Draws each live outline of the client's level as a box of lines around the body's blocks,
     * or around its single revealed block, carried into the world by the body's render pose.
     */
    private static void renderOutlines(
            VeilRenderLevelStageEvent.Stage stage,
            LevelRenderer levelRenderer,
            MultiBufferSource.BufferSource bufferSource,
            MatrixStack matrixStack,
            Matrix4fc frustumMatrix,
            Matrix4fc projectionMatrix,
            int renderTick,
            DeltaTracker deltaTracker,
            Camera camera,
            Frustum frustum
    ) {
        var level = Minecraft.getInstance().level;
        if (stage != RENDER_STAGE || OUTLINES.isEmpty() || level == null) {
            return;
        }
        prune(currentTick());
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        String levelId = level.dimension().location().toString();
        // Vertices are camera-relative, and the view rotation is the pose.
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().set(frustumMatrix);
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        OUTLINES.forEach((key, outline) -> {
            // A body not (or no longer) mirrored on the client has no pose to draw it at.
            if (!key.levelId().equals(levelId) || !(container.getSubLevel(key.bodyId()) instanceof ClientSubLevel body)) {
                return;
            }
            BlockPos block = key.localPos();
            BoundingBox3ic box = block == null ? body.getPlot().getBoundingBox()
                    : new BoundingBox3i(block.getX(), block.getY(), block.getZ(), block.getX(), block.getY(), block.getZ());
            if (box.volume() > 0) {
                drawBox(consumer, poseStack.last(), body.renderPose(), box, camera.getPosition(), outline.color());
            }
        });
        bufferSource.endBatch(RenderType.lines());
    }

    /**
     * The box's corners are taken from body space to the world one by one, so a turned body gets
     * a turned box.
     */
    private static void drawBox(VertexConsumer consumer, PoseStack.Pose pose, Pose3dc bodyPose, BoundingBox3ic box, Vec3 camera, int color) {
        Vector3d[] corners = new Vector3d[8];
        for (int i = 0; i < corners.length; i++) {
            // Bit 0, 1 and 2 pick the far side on x, y and z; the box's max corners are inclusive.
            Vector3d corner = new Vector3d(
                    (i & 1) == 0 ? box.minX() : box.maxX() + 1,
                    (i & 2) == 0 ? box.minY() : box.maxY() + 1,
                    (i & 4) == 0 ? box.minZ() : box.maxZ() + 1);
            corners[i] = bodyPose.transformPosition(corner).sub(camera.x, camera.y, camera.z);
        }
        // Each edge joins two corners that differ on one axis: 4 edges for each of the 3 bits.
        for (int i = 0; i < corners.length; i++) {
            for (int bit = 1; bit < corners.length; bit <<= 1) {
                if ((i & bit) == 0) {
                    line(consumer, pose, corners[i], corners[i | bit], color);
                }
            }
        }
    }

    private static void line(VertexConsumer consumer, PoseStack.Pose pose, Vector3d from, Vector3d to, int color) {
        // Line vertices carry the segment's direction as their normal.
        Vector3d normal = new Vector3d(to).sub(from).normalize();
        consumer.addVertex(pose.pose(), (float) from.x, (float) from.y, (float) from.z)
                .setColor(color)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        consumer.addVertex(pose.pose(), (float) to.x, (float) to.y, (float) to.z)
                .setColor(color)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    private static void prune(long now) {
        // An outline is gone once the tick reaches its expiry.
        OUTLINES.values().removeIf(outline -> outline.expiresAtTick() <= now);
    }

    private static long currentTick() {
        var level = Minecraft.getInstance().level;
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * localPos is null for a whole-body outline and the body-local block otherwise.
     */
    private record OutlineKey(String levelId, UUID bodyId, @Nullable BlockPos localPos) {
    }

    private record Outline(int color, long expiresAtTick) {
    }
}
