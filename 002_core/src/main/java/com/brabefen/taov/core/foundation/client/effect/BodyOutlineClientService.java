package com.brabefen.taov.core.foundation.client.effect;

import com.brabefen.taov.core.foundation.network.ClientboundBodyBlockOutlineRevealPayload;
import com.brabefen.taov.core.foundation.network.ClientboundBodyOutlineRevealPayload;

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
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;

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
     * The outline post pass (below the smoke pass's priority 700) and its shaders are not part of
     * this build, so frames only drop expired outlines and draw nothing.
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
        if (stage != RENDER_STAGE || OUTLINES.isEmpty() || Minecraft.getInstance().level == null) {
            return;
        }
        prune(currentTick());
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
