// Stand-in for Veil's PostProcessingManager: keeps the pipelines found in the resources and which of them run, by priority; nothing is drawn.
package foundry.veil.api.client.render.post;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PostProcessingManager {
    private final Map<ResourceLocation, PostPipeline> pipelines = new LinkedHashMap<>();
    private final Map<ResourceLocation, Integer> activePriorities = new LinkedHashMap<>();

    public void add(int priority, @NotNull ResourceLocation id) {
        activePriorities.put(id, priority);
    }

    public void remove(@NotNull ResourceLocation id) {
        activePriorities.remove(id);
    }

    public boolean isActive(@NotNull ResourceLocation id) {
        return activePriorities.containsKey(id);
    }

    /**
     * The pipeline whose file the client's resources have (assets/namespace/pinwheel/post/path.json),
     * else null; it is made the first time it is asked for and keeps its uniforms from then on.
     */
    public @Nullable PostPipeline getPipeline(@NotNull ResourceLocation id) {
        PostPipeline pipeline = pipelines.get(id);
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "pinwheel/post/" + id.getPath() + ".json");
        if (pipeline == null && Minecraft.getInstance().getResourceManager().getResource(file).isPresent()) {
            pipeline = new PostPipeline();
            pipelines.put(id, pipeline);
        }
        return pipeline;
    }
}
