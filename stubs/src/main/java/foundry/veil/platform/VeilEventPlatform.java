// Stand-in for Veil's VeilEventPlatform: keeps the render-stage listeners and calls them when a stage is fired.
package foundry.veil.platform;

import foundry.veil.api.client.render.MatrixStack;
import foundry.veil.api.event.VeilRenderLevelStageEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4fc;

public final class VeilEventPlatform {
    public static final VeilEventPlatform INSTANCE = new VeilEventPlatform();

    private final List<VeilRenderLevelStageEvent> renderLevelStageListeners = new CopyOnWriteArrayList<>();

    private VeilEventPlatform() {
    }

    public void onVeilRenderLevelStage(@NotNull VeilRenderLevelStageEvent listener) {
        renderLevelStageListeners.add(listener);
    }

    /** Veil's level renderer fires each stage of a frame; the host draws no frames, so whoever draws one fires it. */
    public void fireRenderLevelStage(VeilRenderLevelStageEvent.Stage stage, LevelRenderer levelRenderer,
            MultiBufferSource.BufferSource bufferSource, MatrixStack matrixStack, Matrix4fc frustumMatrix,
            Matrix4fc projectionMatrix, int renderTick, DeltaTracker deltaTracker, Camera camera, Frustum frustum) {
        renderLevelStageListeners.forEach(listener -> listener.onRenderLevelStage(stage, levelRenderer, bufferSource,
                matrixStack, frustumMatrix, projectionMatrix, renderTick, deltaTracker, camera, frustum));
    }
}
