// Stand-in for Veil's VeilRenderSystem: static access to the one renderer.
package foundry.veil.api.client.render;

import org.jetbrains.annotations.Nullable;

public final class VeilRenderSystem {
    private static final VeilRenderer RENDERER = new VeilRenderer();

    private VeilRenderSystem() {
    }

    public static @Nullable VeilRenderer renderer() {
        return RENDERER;
    }
}
