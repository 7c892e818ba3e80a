// Stand-in for Veil's VeilRenderLevelStageEvent: the listener called at each level render stage.
package foundry.veil.api.event;

import foundry.veil.api.client.render.MatrixStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4fc;

@FunctionalInterface
public interface VeilRenderLevelStageEvent {
    void onRenderLevelStage(
            Stage stage,
            LevelRenderer levelRenderer,
            MultiBufferSource.BufferSource bufferSource,
            MatrixStack matrixStack,
            Matrix4fc frustumMatrix,
            Matrix4fc projectionMatrix,
            int renderTick,
            DeltaTracker deltaTracker,
            Camera camera,
            Frustum frustum
    );

    /**
     * Only two stages are listed in this stub; Veil's enum also has earlier ones, such as
     * AFTER_SKY.
     */
    enum Stage {
        AFTER_TRANSLUCENT_BLOCKS,
        AFTER_LEVEL
    }
}
