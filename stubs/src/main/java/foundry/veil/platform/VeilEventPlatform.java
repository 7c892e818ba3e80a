// Stand-in for Veil's VeilEventPlatform: keeps the render-stage listeners and calls them when a stage is fired.
package foundry.veil.platform;

import foundry.veil.api.event.VeilRenderLevelStageEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.jetbrains.annotations.NotNull;

public final class VeilEventPlatform {
    public static final VeilEventPlatform INSTANCE = new VeilEventPlatform();

    private final List<VeilRenderLevelStageEvent> renderLevelStageListeners = new CopyOnWriteArrayList<>();

    private VeilEventPlatform() {
    }

    public void onVeilRenderLevelStage(@NotNull VeilRenderLevelStageEvent listener) {
        renderLevelStageListeners.add(listener);
    }
}
