// Stand-in for Veil's PostProcessingManager: keeps the known pipelines and which of them run, by priority; nothing is drawn.
package foundry.veil.api.client.render.post;

import java.util.LinkedHashMap;
import java.util.Map;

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
     * There are no shader packs to load from here, so a pipeline is made the first time its id is
     * asked for and keeps its uniforms from then on.
     */
    public @Nullable PostPipeline getPipeline(@NotNull ResourceLocation id) {
        return pipelines.computeIfAbsent(id, ignored -> new PostPipeline());
    }
}
