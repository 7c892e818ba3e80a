/*
 * Keeps a global registry of client terrain color sources and visible-area requesters. snapshot
 * merges every source that currently yields a cache. requestVisibleArea forwards one area to every
 * requester. Both methods swallow runtime and linkage errors per entry, so one failing integration
 * never stops the rest.
 */
package com.brabefen.taov.core.foundation.client.minimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class ClientTerrainMapSources {
    /**
     * Copy-on-write lists let registration happen while another thread iterates, without locking.
     */
    private static final List<Supplier<Optional<TerrainMapColorCache>>> SOURCES = new CopyOnWriteArrayList<>();
    private static final List<AreaRequester> AREA_REQUESTERS = new CopyOnWriteArrayList<>();

    private ClientTerrainMapSources() {
    }

    public static void register(@NotNull Supplier<Optional<TerrainMapColorCache>> source) {
        SOURCES.add(source);
    }


    public static void registerAreaRequester(@NotNull ClientTerrainMapSources.AreaRequester requester) {
        AREA_REQUESTERS.add(requester);
    }

    public static void requestVisibleArea(int centerX, int centerZ, int radiusBlocks) {
        for (var requester : AREA_REQUESTERS) {
            try {
                requester.request(centerX, centerZ, radiusBlocks);
            } catch (RuntimeException | LinkageError ignored) {
                // Optional mod APIs may be minimized, renamed, or absent.
            }
        }
    }

    @NotNull
    public static Optional<TerrainMapColorCache> snapshot() {
        var caches = new ArrayList<TerrainMapColorCache>();
        for (var source : SOURCES) {
            try {
                source.get().ifPresent(caches::add);
            } catch (RuntimeException | LinkageError ignored) {
                // One failing optional source must not break the others.
            }
        }

        // No caches gives empty and a single cache is returned unwrapped. Two or more are wrapped
        // in a composite over an immutable copy, kept in registration order.
        return switch (caches.size()) {
            case 0 -> Optional.empty();
            case 1 -> Optional.of(caches.getFirst());
            default -> Optional.of(new CompositeCache(List.copyOf(caches)));
        };
    }

    @FunctionalInterface
    public interface AreaRequester {
        void request(int centerX, int centerZ, int radiusBlocks);
    }

    /**
     * Asks each cache in registration order and returns the first color found, so
     * earlier-registered sources win wherever they overlap.
     */
    private record CompositeCache(List<TerrainMapColorCache> caches) implements TerrainMapColorCache {
        @Override
        public @NotNull OptionalInt colorAt(int worldX, int worldZ) {
            for (var cache : caches) {
                var color = cache.colorAt(worldX, worldZ);
                if (color.isPresent()) {
                    return color;
                }
            }
            return OptionalInt.empty();
        }
    }
}
