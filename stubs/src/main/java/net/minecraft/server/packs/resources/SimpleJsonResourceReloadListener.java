// Stand-in for Minecraft's SimpleJsonResourceReloadListener: parses every JSON file of one data folder.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** data/<ns>/<directory>/a/b.json becomes id <ns>:a/b; a file that fails to parse is logged and skipped. */
    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> parsed = new LinkedHashMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            // Any RuntimeException is caught, logged and the file skipped, a wider net than
            // Minecraft's, which catches only I/O, JSON-parse and illegal-argument failures.
            try (Reader reader = resource.openAsReader()) {
                parsed.put(id, gson.fromJson(reader, JsonElement.class));
            } catch (IOException | RuntimeException e) {
                LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class).error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        return parsed;
    }
}
