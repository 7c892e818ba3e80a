/*
 * Reads targeting profiles from JSON data under taov_core/targeting_profiles on each resource
 * reload and publishes them to TargetingProfiles. register hooks the single INSTANCE into
 * NeoForge's reload event once. apply then parses each file through the recursive parseSelector,
 * logs and skips any file that fails, and replaces the whole data-profile map at the end.
 */
package com.brabefen.taov.core.firecontrol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brabefen.taov.core.TaovCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.jetbrains.annotations.NotNull;

public final class TargetingProfileReloadListener extends SimpleJsonResourceReloadListener {
    /**
     * Lenient Gson accepts relaxed JSON syntax in data files.
     */
    private static final Gson GSON = new GsonBuilder().setLenient().create();
    public static final TargetingProfileReloadListener INSTANCE = new TargetingProfileReloadListener();
    /**
     * Guarded by the synchronized register method, so repeated calls add the event listener only
     * once.
     */
    private static boolean registered;

    private TargetingProfileReloadListener() {
        super(GSON, "taov_core/targeting_profiles");
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(TargetingProfileReloadListener::addReloadListener);
    }

    private static void addReloadListener(AddReloadListenerEvent event) {
        event.addListener(INSTANCE);
    }

    @Override
    protected void apply(
        @NotNull Map<ResourceLocation, JsonElement> jsonMap,
        @NotNull ResourceManager manager,
        @NotNull ProfilerFiller profiler
    ) {
        // Filled in sorted id order. A file that fails to parse is simply absent from this map.
        Map<ResourceLocation, TargetingProfile> loaded = new LinkedHashMap<>();
        // Sorting by the id string makes the load order and the order of error logs deterministic.
        jsonMap.entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
            .forEach(entry -> {
                try {
                    JsonObject root = requireObject(entry.getValue(), "profile");
                    // A missing priority defaults to 0.0. A non-numeric one throws, and the whole
                    // file is skipped.
                    double priority = root.has("priority") ? root.get("priority").getAsDouble() : 0.0;
                    TargetSelector selector = parseSelector(root.get("selector"));
                    loaded.put(entry.getKey(), new TargetingProfile(entry.getKey(), selector, priority));
                } catch (RuntimeException exception) {
                    TaovCore.LOGGER.error("Failed to load targeting profile {}", entry.getKey(), exception);
                }
            });
        // Runs even when every file failed, so a reload with no valid files clears all earlier
        // data profiles.
        TargetingProfiles.replaceDataProfiles(loaded);
        TaovCore.LOGGER.info("Loaded {} fire-control targeting profiles", loaded.size());
    }

    /**
     * The first key present wins, in the order all, any, not, label, relation, distance, and other
     * keys are ignored. For example, {"label": "a:b", "not": {...}} parses as a Not.
     */
    static @NotNull TargetSelector parseSelector(JsonElement element) {
        JsonObject object = requireObject(element, "selector");
        if (object.has("all")) {
            // A non-array value makes getAsJsonArray throw, which fails the whole file.
            return new TargetSelector.All(parseTerms(object.getAsJsonArray("all")));
        }
        if (object.has("any")) {
            return new TargetSelector.Any(parseTerms(object.getAsJsonArray("any")));
        }
        if (object.has("not")) {
            return new TargetSelector.Not(parseSelector(object.get("not")));
        }
        if (object.has("label")) {
            ResourceLocation id = ResourceLocation.tryParse(object.get("label").getAsString());
            if (id == null) {
                throw new IllegalArgumentException("invalid target label");
            }
            return new TargetSelector.Label(id);
        }
        if (object.has("relation")) {
            // Names are trimmed and upper-cased, so " neutral " maps to NEUTRAL. An unknown name
            // makes valueOf throw.
            return new TargetSelector.Relation(
                TargetRelation.valueOf(object.get("relation").getAsString().trim().toUpperCase(Locale.ROOT)));
        }
        if (object.has("distance")) {
            JsonObject distance = requireObject(object.get("distance"), "distance");
            double minimum = distance.has("min") ? distance.get("min").getAsDouble() : 0.0;
            // A missing max becomes Double.MAX_VALUE, which still excludes the infinite distance
            // given to a context with an invalid distance.
            double maximum = distance.has("max") ? distance.get("max").getAsDouble() : Double.MAX_VALUE;
            return new TargetSelector.Distance(minimum, maximum);
        }
        throw new IllegalArgumentException("selector requires all, any, not, label, relation, or distance");
    }

    /**
     * Rejects empty arrays, so a parsed All or Any never reaches the empty-term cases. Each
     * element is parsed recursively.
     */
    private static @NotNull List<TargetSelector> parseTerms(JsonArray array) {
        if (array.isEmpty()) {
            throw new IllegalArgumentException("selector term list cannot be empty");
        }
        List<TargetSelector> terms = new ArrayList<>();
        array.forEach(element -> terms.add(parseSelector(element)));
        return List.copyOf(terms);
    }

    private static @NotNull JsonObject requireObject(JsonElement element, String name) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException(name + " must be an object");
        }
        return element.getAsJsonObject();
    }
}
