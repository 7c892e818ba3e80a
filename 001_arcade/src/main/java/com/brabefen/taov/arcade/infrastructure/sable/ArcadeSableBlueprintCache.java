/*
 * Loads every compressed NBT blueprint under the taov_arcade/blueprints folder of each resource
 * namespace during a resource reload, and serves them by key. prepare reads and decodes the files
 * into an immutable map, and apply then swaps that map into a volatile field in a single write, so
 * lookups see either the old set or the new one and never a mix. A file that fails to read or
 * decode is logged and skipped, and the rest still load.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import com.brabefen.taov.arcade.TaovArcade;

import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprintDecodeResult;

import java.io.InputStream;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.NotNull;

/**
 * Sable v4 blueprint resource cache.
 *
 * <p>The resource key drops the {@code taov_arcade/blueprints/} prefix and the {@code .nbt}
 * suffix. For example {@code modid:fortress} resolves to the resource
 * {@code modid:taov_arcade/blueprints/fortress.nbt}.
 */
public final class ArcadeSableBlueprintCache extends SimplePreparableReloadListener<Map<ResourceLocation, CachedArcadeBlueprint>> implements ArcadeBlueprintSource {

    /**
     * A single shared instance, because the constructor is private.
     */
    public static final ArcadeSableBlueprintCache INSTANCE = new ArcadeSableBlueprintCache();

    private static final String FOLDER = "taov_arcade/blueprints";
    private static final String EXTENSION = ".nbt";

    /**
     * Starts empty, so lookups made before the first reload find nothing.
     */
    private volatile Map<ResourceLocation, CachedArcadeBlueprint> blueprints = Map.of();

    private ArcadeSableBlueprintCache() {
    }

    @Override
    @NotNull
    protected Map<ResourceLocation, CachedArcadeBlueprint> prepare(@NotNull ResourceManager manager, @NotNull ProfilerFiller profiler) {
        Map<ResourceLocation, CachedArcadeBlueprint> loaded = new LinkedHashMap<>();
        // The filter keeps only .nbt paths, and sorting by the full location string makes the load
        // order, and so the order of error logs, repeatable.
        manager.listResources(FOLDER, location -> location.getPath().endsWith(EXTENSION))
                .entrySet()
                .stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .forEach(entry -> loadBlueprint(entry.getKey(), entry.getValue()).ifPresent(blueprint -> loaded.put(blueprint.key(), blueprint)));
        // Map.copyOf does not keep the LinkedHashMap's order, which is why blueprints() sorts
        // again.
        return Map.copyOf(loaded);
    }

    @Override
    protected void apply(@NotNull Map<ResourceLocation, CachedArcadeBlueprint> prepared, @NotNull ResourceManager manager, @NotNull ProfilerFiller profiler) {
        // One volatile write publishes the whole new set to readers on other threads.
        this.blueprints = Map.copyOf(prepared);
        TaovArcade.LOGGER.info("Loaded {} arcade v4 Sable blueprints", blueprints.size());
    }

    @Override
    public Optional<CachedArcadeBlueprint> blueprint(ResourceLocation key) {
        return Optional.ofNullable(blueprints.get(key));
    }

    public List<CachedArcadeBlueprint> blueprints() {
        // Sorts by key string on every call because the stored map has no order; the result cannot
        // be modified.
        return blueprints.values()
                .stream()
                .sorted(Comparator.comparing(blueprint -> blueprint.key().toString()))
                .toList();
    }

    private static Optional<CachedArcadeBlueprint> loadBlueprint(ResourceLocation resourceLocation, Resource resource) {
        // The key is worked out before the file is opened so that the error log below can name it.
        ResourceLocation key = blueprintKey(resourceLocation);
        try (InputStream stream = resource.open()) {
            // unlimitedHeap puts no size cap on the decompressed NBT.
            CompoundTag tag = NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
            if (tag == null) {
                TaovArcade.LOGGER.error("Arcade blueprint payload is empty: {}", resourceLocation);
                return Optional.empty();
            }
            // The diagnostics report is kept alongside the decoded blueprint.
            SableBlueprintDecodeResult decoded = SableBlueprint.loadWithDiagnostics(tag);
            return Optional.of(new CachedArcadeBlueprint(key, decoded.blueprint(), decoded.diagnostics()));
        } catch (Exception exception) {
            TaovArcade.LOGGER.error("Failed to load arcade blueprint {} from {}", key, resourceLocation, exception);
            return Optional.empty();
        }
    }

    private static ResourceLocation blueprintKey(ResourceLocation resourceLocation) {
        String path = resourceLocation.getPath();
        String prefix = FOLDER + "/";
        if (!path.startsWith(prefix) || !path.endsWith(EXTENSION)) {
            throw new IllegalArgumentException("Invalid arcade blueprint resource path: " + resourceLocation);
        }
        // Example: modid:taov_arcade/blueprints/castles/keep.nbt loses its 23-character prefix and
        // its 4-character suffix, giving modid:castles/keep, so subfolders stay in the key.
        String trimmed = path.substring(prefix.length(), path.length() - EXTENSION.length());
        return ResourceLocation.fromNamespaceAndPath(resourceLocation.getNamespace(), trimmed);
    }
}
