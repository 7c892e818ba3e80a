// Stand-in for Minecraft's TagLoader: binds a registry's tags from the tags/<registry>/ JSON files of the data packs, taken in pack order.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TagLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagLoader.class);

    private TagLoader() {
    }

    /**
     * data/<ns>/tags/<registry>/<path>.json is the tag <ns>:<path>. Its "values" are entry ids or
     * "#"-prefixed tag ids; each pack adds to what the packs before it listed, unless its file says
     * "replace": true. A tag that names an unknown entry, or refers to itself, is left unbound. A
     * tag no file defines refers to what code bound under its name. Replaces the registry's tags
     * bound from data; those bound from code stay.
     */
    public static <T> void loadTags(Registry<T> registry, List<Path> packRoots) {
        String directory = "tags/" + registry.key().location().getPath();
        Map<ResourceLocation, List<String>> entries = new LinkedHashMap<>();
        for (Path root : packRoots) {
            ResourceManager.ofRoots(List.of(root)).listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
                String path = file.getPath();
                ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                        path.substring(directory.length() + 1, path.length() - ".json".length()));
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    List<String> values = new ArrayList<>();
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        values.add(value.getAsString());
                    }
                    List<String> listed = entries.computeIfAbsent(tag, id -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        listed.clear();
                    }
                    listed.addAll(values);
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Couldn't read tag file {} from {}", tag, root, e);
                }
            });
        }
        // Cleared first, so that a reference to a tag no file defines finds only what code bound.
        registry.bindDataTags(Map.of());
        Map<TagKey<T>, Set<T>> bound = new HashMap<>();
        for (ResourceLocation tag : entries.keySet()) {
            Set<T> members = members(registry, tag, entries, new HashSet<>());
            if (members == null) {
                LOGGER.error("Tag {} of {} names something unknown or refers to itself; it is left unbound", tag, registry.key().location());
            } else {
                bound.put(TagKey.create(registry.key(), tag), members);
            }
        }
        registry.bindDataTags(bound);
    }

    private static <T> @Nullable Set<T> members(Registry<T> registry, ResourceLocation tag, Map<ResourceLocation, List<String>> entries,
                                                Set<ResourceLocation> resolving) {
        if (!resolving.add(tag)) {
            return null;
        }
        Set<T> members = new HashSet<>();
        for (String value : entries.get(tag)) {
            if (value.startsWith("#")) {
                ResourceLocation other = ResourceLocation.tryParse(value.substring(1));
                Set<T> nested = other == null ? null : entries.containsKey(other) ? members(registry, other, entries, resolving) : codeBound(registry, other);
                if (nested == null) {
                    return null;
                }
                members.addAll(nested);
            } else {
                T entry = registry.get(ResourceLocation.tryParse(value));
                if (entry == null) {
                    return null;
                }
                members.add(entry);
            }
        }
        resolving.remove(tag);
        return members;
    }

    private static <T> Set<T> codeBound(Registry<T> registry, ResourceLocation tag) {
        TagKey<T> key = TagKey.create(registry.key(), tag);
        Set<T> members = new HashSet<>();
        for (T value : registry) {
            if (registry.isInTag(key, value)) {
                members.add(value);
            }
        }
        return members;
    }
}
