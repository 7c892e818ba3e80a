/*
 * Captures every chunk covering an arena's box main area into one NBT tag and hands it to
 * ArenaChunkSnapshotStore. capture runs only on the server thread and resolves the level from the
 * arena's level id. It derives chunk and height bounds from the box and the build height, then
 * writes the header fields that ArenaChunkSnapshotArchive.parse later checks. Each chunk is then
 * serialised with x in the outer loop and z in the inner one. The result reports the written path,
 * the chunk count, the compressed file size and the bounds.
 */
package com.brabefen.taov.arcade.infrastructure.snapshot;

import com.brabefen.taov.arcade.runtime.config.AreaGeometry;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

/**
 * Captures complete arena chunks directly with {@link ChunkSerializer}.
 */
public final class MinecraftArenaChunkSnapshotService {
    /**
     * Tags with a different format_version are rejected by the archive parser; version 1 is
     * upgraded by the store's readAndMigrate.
     */
    public static final int FORMAT_VERSION = 2;

    private final MinecraftServer server;
    private final ArenaChunkSnapshotStore store;

    public MinecraftArenaChunkSnapshotService(
            final MinecraftServer server,
            final ArenaChunkSnapshotStore store
    ) {
        this.server = Objects.requireNonNull(server, "server");
        this.store = Objects.requireNonNull(store, "store");
    }

    public CaptureResult capture(final ArenaConfig arena) throws IOException {
        Objects.requireNonNull(arena, "arena");
        // Chunks are fetched and serialised from the live level, so any other thread is refused
        // before work starts.
        if (!server.isSameThread()) {
            throw new IllegalStateException("arena chunk snapshots must be captured on the server thread");
        }
        final ServerLevel level = level(arena.levelId());
        final AreaGeometry geometry = arena.mainArea();
        if (!(geometry instanceof BoxAreaGeometry box)) {
            throw new IllegalArgumentException("arena snapshots currently require a box main area");
        }
        final var bounds = ArenaChunkSnapshotBounds.from(
                box,
                level.getMinBuildHeight(),
                level.getMaxBuildHeight()
        );
        final int expectedChunks = bounds.chunkCount();
        // The game's current data version is recorded in the root tag, next to this format's own
        // version field.
        final var root = NbtUtils.addCurrentDataVersion(new CompoundTag());
        root.putInt("format_version", FORMAT_VERSION);
        root.putString("space_id", arena.spaceId().value());
        root.putString("captured_arena_id", arena.id().value());
        root.putString("level_id", arena.levelId());
        // The archive parser reads neither the timestamps nor configured_main_area; only
        // captured_bounds is compared against the config.
        root.putLong("captured_at_epoch_millis", Instant.now().toEpochMilli());
        root.putLong("captured_game_time", level.getGameTime());
        root.put("configured_main_area", configuredAreaTag(box));
        root.put("captured_bounds", bounds.toTag());
        final ListTag chunks = new ListTag();
        for (int chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++) {
            for (int chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++) {
                // getChunk loads the chunk if needed, and the serialiser writes it with the full
                // status the parser requires.
                chunks.add(ChunkSerializer.write(level, level.getChunk(chunkX, chunkZ)));
            }
        }
        root.put("chunks", chunks);
        final var path = store.write(arena.spaceId(), root);
        // The size is taken after the store has moved the file into place, so it is the compressed
        // size on disk.
        return new CaptureResult(path, expectedChunks, Files.size(path), bounds);
    }

    public boolean hasSnapshot(final ArenaConfig arena) {
        Objects.requireNonNull(arena, "arena");
        return store.exists(arena.spaceId());
    }

    private ServerLevel level(final String levelId) {
        // tryParse returns null for a malformed id, which is turned into an
        // IllegalArgumentException here.
        final var location = ResourceLocation.tryParse(levelId);
        if (location == null) {
            throw new IllegalArgumentException("invalid arena level id " + levelId);
        }
        final ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, location);
        final ServerLevel level = server.getLevel(key);
        if (level == null) {
            throw new IllegalArgumentException("unknown arena level " + levelId);
        }
        return level;
    }

    /**
     * Keeps the configured box's double coordinates as written, separately from the block-aligned
     * captured bounds.
     */
    private static CompoundTag configuredAreaTag(final BoxAreaGeometry area) {
        final var tag = new CompoundTag();
        tag.putDouble("min_x", area.minX());
        tag.putDouble("min_y", area.minY());
        tag.putDouble("min_z", area.minZ());
        tag.putDouble("max_x", area.maxX());
        tag.putDouble("max_y", area.maxY());
        tag.putDouble("max_z", area.maxZ());
        return tag;
    }

    public record CaptureResult(
            Path path,
            int chunkCount,
            long compressedBytes,
            ArenaChunkSnapshotBounds bounds
    ) {
        public CaptureResult {
            Objects.requireNonNull(path, "path");
            Objects.requireNonNull(bounds, "bounds");
        }
    }
}
