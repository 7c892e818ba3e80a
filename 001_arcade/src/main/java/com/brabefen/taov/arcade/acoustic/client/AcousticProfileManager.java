/*
 * Loads acoustic profiles from JSON files under taov_arcade/acoustic_profiles on each resource
 * reload and serves them by id. apply parses every file, logs and skips any that fail, then swaps
 * in a new immutable map and bumps a revision counter. parse maps the JSON layout onto
 * AcousticProfile, fills defaults for absent fields, checks layer ids, source kinds and control
 * names, and leaves range checks to the record constructors. Both fields are volatile, so threads
 * reading profiles see each swap without locking.
 */
package com.brabefen.taov.arcade.acoustic.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class AcousticProfileManager extends SimpleJsonResourceReloadListener {

    public static final AcousticProfileManager INSTANCE = new AcousticProfileManager();

    /**
     * Replaced whole on reload rather than mutated, so a reader holding the old map keeps a
     * consistent snapshot.
     */
    private volatile Map<ResourceLocation, AcousticProfile> profiles = Map.of();
    /**
     * Goes up once per reload, even one that loads no profiles, so callers comparing revision()
     * can tell that a reload happened.
     */
    private volatile long revision;

    private AcousticProfileManager() {
        super(new GsonBuilder().create(), "taov_arcade/acoustic_profiles");
    }

    public Optional<AcousticProfile> profile(ResourceLocation id) {
        // Empty when the id is unknown or its file failed to parse.
        return Optional.ofNullable(profiles.get(id));
    }

    public long revision() {
        return revision;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        LinkedHashMap<ResourceLocation, AcousticProfile> loaded = new LinkedHashMap<>();
        resources.forEach((id, element) -> {
            // A bad file is logged and dropped on its own, so one invalid profile doesn't stop the
            // others; a root that isn't an object also lands here because getAsJsonObject throws.
            try {
                loaded.put(id, parse(element.getAsJsonObject()));
            } catch (RuntimeException exception) {
                TaovArcade.LOGGER.error("Invalid acoustic profile {}: {}", id, exception.getMessage());
            }
        });
        // The map is written before revision, so a reader that sees the new revision and then
        // reads profiles gets the new map.
        profiles = Map.copyOf(loaded);
        revision++;
        TaovArcade.LOGGER.info("Loaded {} acoustic profiles", loaded.size());
    }

    private static AcousticProfile parse(JsonObject data) {
        ArrayList<AcousticProfile.Layer> layers = new ArrayList<>();
        LinkedHashSet<String> layerIds = new LinkedHashSet<>();
        // A missing or non-array layers field yields a profile with no layers rather than an
        // error.
        for (JsonElement element : array(data, "layers")) {
            JsonObject layer = element.getAsJsonObject();
            String id = string(layer, "id");
            // add returns false on a repeat, so two layers both named a fail the whole profile.
            if (!layerIds.add(id)) {
                throw new IllegalArgumentException("duplicate layer id " + id);
            }
            String sourceKind = string(layer, "sourceKind");
            if (!AcousticClientHandlers.supportsSourceKind(sourceKind)) {
                throw new IllegalArgumentException("unknown sourceKind " + sourceKind + " in layer " + id);
            }
            // tryParse returns null for a malformed id; that becomes an error naming the layer.
            ResourceLocation sound = ResourceLocation.tryParse(string(layer, "sound"));
            if (sound == null) {
                throw new IllegalArgumentException("invalid sound id in layer " + id);
            }
            // Controls are optional; when one is absent the layer uses its volume or pitch number
            // (default 1.0) and the matching curve field is never read.
            String volumeControl = optionalString(layer, "volumeControl");
            String pitchControl = optionalString(layer, "pitchControl");
            validateControl(volumeControl, id);
            validateControl(pitchControl, id);
            layers.add(new AcousticProfile.Layer(id, sourceKind, sound,
                    volumeControl,
                    volumeControl == null ? null : curve(layer, "volumeCurve"),
                    number(layer, "volume", 1.0),
                    pitchControl,
                    pitchControl == null ? null : curve(layer, "pitchCurve"),
                    number(layer, "pitch", 1.0)));
        }

        // Smoothing tick counts sit in a nested object; when it is missing an empty object stands
        // in, so each count takes its default.
        JsonObject smoothing = object(data, "smoothing");
        // Read as a [min, max] pair: with one entry only min is taken and max stays 1.15, and with
        // none the range is 0.85–1.15.
        JsonArray dopplerClamp = array(data, "dopplerPitchClamp");
        return new AcousticProfile(
                layers,
                curve(data, "distanceCurve"),
                number(data, "masterVolume", 1.0),
                number(data, "mountedVolumeMultiplier", 0.65),
                number(data, "mountedPitchMultiplier", 0.96),
                number(data, "dopplerStrength", 1.0),
                dopplerClamp.size() > 0 ? dopplerClamp.get(0).getAsDouble() : 0.85,
                dopplerClamp.size() > 1 ? dopplerClamp.get(1).getAsDouble() : 1.15,
                integer(smoothing, "volumeAttackTicks", 4),
                integer(smoothing, "volumeReleaseTicks", 8),
                integer(smoothing, "pitchTicks", 5),
                integer(smoothing, "dopplerVelocityTicks", 4),
                integer(data, "definitionRemovalFadeTicks", 5),
                integer(data, "unresolvedSourceFadeTicks", 3),
                number(data, "minimumRotorOmega", 0.25),
                number(data, "multiSourceNormalization", 0.65),
                integer(data, "maxConcurrentJets", 8),
                integer(data, "maxConcurrentMotors", 8)
        );
    }

    private static AcousticCurve curve(JsonObject data, String field) {
        ArrayList<AcousticCurve.Point> points = new ArrayList<>();
        // Each point must be a two-element [input, output] array, so [[0, 1], [64, 0]] gives two
        // points; a missing field gives an empty point list.
        for (JsonElement element : array(data, field)) {
            JsonArray point = element.getAsJsonArray();
            if (point.size() != 2) {
                throw new IllegalArgumentException(field + " points require [input, output]");
            }
            points.add(new AcousticCurve.Point(point.get(0).getAsDouble(), point.get(1).getAsDouble()));
        }
        return new AcousticCurve(points);
    }

    private static void validateControl(String control, String layerId) {
        // A null control means the layer uses its constant and is always accepted.
        if (control != null && !AcousticClientHandlers.supportsControl(control)) {
            throw new IllegalArgumentException("unknown control " + control + " in layer " + layerId);
        }
    }

    private static JsonArray array(JsonObject data, String field) {
        return data.has(field) && data.get(field).isJsonArray() ? data.getAsJsonArray(field) : new JsonArray();
    }

    private static JsonObject object(JsonObject data, String field) {
        return data.has(field) && data.get(field).isJsonObject() ? data.getAsJsonObject(field) : new JsonObject();
    }

    private static String string(JsonObject data, String field) {
        // Required field: if it is missing or not a primitive this throws, which drops the whole
        // profile in apply.
        if (data.has(field) && data.get(field).isJsonPrimitive()) {
            return data.get(field).getAsString();
        }
        throw new IllegalArgumentException("missing " + field);
    }

    private static String optionalString(JsonObject data, String field) {
        return data.has(field) && data.get(field).isJsonPrimitive() ? data.get(field).getAsString() : null;
    }

    private static double number(JsonObject data, String field, double fallback) {
        // Falls back only when the field is absent or not a primitive; a non-numeric string such
        // as "x" makes getAsDouble throw instead.
        return data.has(field) && data.get(field).isJsonPrimitive() ? data.get(field).getAsDouble() : fallback;
    }

    private static int integer(JsonObject data, String field, int fallback) {
        return data.has(field) && data.get(field).isJsonPrimitive() ? data.get(field).getAsInt() : fallback;
    }
}
