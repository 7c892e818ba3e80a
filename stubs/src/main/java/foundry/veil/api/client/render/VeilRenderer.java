// Stand-in for Veil's VeilRenderer: owns the post-processing manager and the resource manager that watches pack folders.
package foundry.veil.api.client.render;

import foundry.veil.api.client.render.post.PostProcessingManager;
import foundry.veil.impl.resource.VeilResourceManagerImpl;

import org.jetbrains.annotations.NotNull;

public final class VeilRenderer {
    private final PostProcessingManager postProcessingManager = new PostProcessingManager();
    private final VeilResourceManagerImpl resourceManager = new VeilResourceManagerImpl();

    public @NotNull PostProcessingManager getPostProcessingManager() {
        return postProcessingManager;
    }

    public @NotNull VeilResourceManagerImpl getResourceManager() {
        return resourceManager;
    }
}
