// Stand-in for the Sable schematic tool's live preview renderer: renders a blueprint into an image.
// Rendering draws nothing here, so there is never a capture.
package dev.rew1nd.sableschematicapi.tool.client.preview.live;

import dev.rew1nd.sableschematicapi.api.client.preview.SablePreviewView;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class BlueprintToolLivePreviewRenderer {
    private BlueprintToolLivePreviewRenderer() {
    }

    public static @Nullable Capture capture(SableBlueprint blueprint, SablePreviewView view, int resolution) {
        return null;
    }

    /** A rendered square image and how basis-sub-level points map onto it. */
    public record Capture(int resolution, int[] pixels, int basisSubLevelId, ProjectionFrame projectionFrame) {
    }

    public interface ProjectionFrame {
        Pixel project(Vector3d basisStoragePoint);
    }

    public record Pixel(int x, int y) {
    }
}
