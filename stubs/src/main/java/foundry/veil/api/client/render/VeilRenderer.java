// Stand-in for Veil's VeilRenderer: owns the post-processing manager.
package foundry.veil.api.client.render;

import foundry.veil.api.client.render.post.PostProcessingManager;

import org.jetbrains.annotations.NotNull;

public final class VeilRenderer {
    private final PostProcessingManager postProcessingManager = new PostProcessingManager();

    public @NotNull PostProcessingManager getPostProcessingManager() {
        return postProcessingManager;
    }
}
