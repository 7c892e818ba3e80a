/*
 * Stores one gzip-compressed NBT snapshot per arena space, at root/<space id>/snapshot.nbt.gz.
 * write serialises to a uniquely named temporary sibling and then moves it over the target,
 * falling back to a non-atomic replace where atomic moves are unsupported. read loads the file and
 * fails when it is missing. readAndMigrate upgrades format-version-1 tags to the current version
 * and writes the result back. Every path comes from snapshotPath, which rejects space ids that
 * would resolve outside the root.
 */
package com.brabefen.taov.arcade.infrastructure.snapshot;

import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Filesystem boundary for one chunk-archive snapshot per arena space.
 */
public final class ArenaChunkSnapshotStore {
    public static final String SNAPSHOT_FILE_NAME = "snapshot.nbt.gz";

    private final Path root;

    public ArenaChunkSnapshotStore(final Path root) {
        // The root is made absolute and normalised so that the startsWith containment check in
        // snapshotPath compares paths of the same form.
        this.root = Objects.requireNonNull(root, "root").toAbsolutePath().normalize();
    }

    public Path write(final ArenaSpaceId spaceId, final CompoundTag snapshot) throws IOException {
        Objects.requireNonNull(snapshot, "snapshot");
        final var target = snapshotPath(spaceId);
        Files.createDirectories(target.getParent());
        // A random UUID keeps concurrent writes from sharing a temporary file, and the leading dot
        // marks it as hidden on Unix-like systems.
        final var temporary = target.resolveSibling("." + SNAPSHOT_FILE_NAME + "." + UUID.randomUUID() + ".tmp");
        try {
            NbtIo.writeCompressed(snapshot, temporary);
            moveIntoPlace(temporary, target);
            return target;
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temporary);
        }
    }

    public CompoundTag read(final ArenaSpaceId spaceId) throws IOException {
        final var path = snapshotPath(spaceId);
        if (!Files.isRegularFile(path)) {
            throw new IOException("missing arena chunk snapshot " + path);
        }
        // unlimitedHeap places no size cap on what is read.
        return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
    }

    public CompoundTag readAndMigrate(final ArenaConfig arena) throws IOException {
        Objects.requireNonNull(arena, "arena");
        final var snapshot = read(arena.spaceId());
        // Only version 1 is migrated; any other version is returned untouched and left to the
        // archive parser to accept or reject.
        if (snapshot.getInt("format_version") != 1) {
            return snapshot;
        }
        final var expectedSpaceId = arena.spaceId().value();
        final var storedSpaceId = snapshot.getString("space_id");
        final var legacyArenaId = snapshot.getString("arena_id");
        // A version-1 file either carries a space_id, which must match, or only the legacy
        // arena_id, which must equal the expected space id; a legacy id of "red" migrates to space
        // "red" but throws for space "blue".
        if (!storedSpaceId.isEmpty() && !expectedSpaceId.equals(storedSpaceId)) {
            throw new IllegalArgumentException("arena snapshot space id does not match " + expectedSpaceId);
        }
        if (storedSpaceId.isEmpty() && !expectedSpaceId.equals(legacyArenaId)) {
            throw new IllegalArgumentException("legacy arena snapshot id " + legacyArenaId
                    + " cannot be migrated to space " + expectedSpaceId);
        }
        snapshot.putString("space_id", expectedSpaceId);
        // The legacy id is kept as captured_arena_id unless that key is already set.
        if (snapshot.getString("captured_arena_id").isEmpty() && !legacyArenaId.isEmpty()) {
            snapshot.putString("captured_arena_id", legacyArenaId);
        }
        snapshot.remove("arena_id");
        snapshot.putInt("format_version", MinecraftArenaChunkSnapshotService.FORMAT_VERSION);
        // Writing the migrated tag back means later reads skip this branch.
        write(arena.spaceId(), snapshot);
        return snapshot;
    }

    public boolean exists(final ArenaSpaceId spaceId) {
        return Files.isRegularFile(snapshotPath(spaceId));
    }

    public Path snapshotPath(final ArenaSpaceId spaceId) {
        final String value = Objects.requireNonNull(spaceId, "spaceId").value();
        // Backslashes are refused outright because some filesystems treat them as separators,
        // which would bypass the checks below.
        if (value.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("arena space id cannot contain backslashes");
        }
        final var relative = Path.of(value).normalize();
        // After normalising, "a/../b" becomes "b" and is accepted, while "a/../../b" becomes
        // "../b" and is rejected, as are absolute and empty ids.
        if (relative.isAbsolute() || relative.toString().isEmpty() || relative.getNameCount() == 0
                || relative.startsWith("..")) {
            throw new IllegalArgumentException("arena space id is not a safe relative path: " + value);
        }
        final var directory = root.resolve(relative).normalize();
        // This second check runs on the resolved path, catching any id that still lands outside
        // the root.
        if (!directory.startsWith(root)) {
            throw new IllegalArgumentException("arena snapshot path escapes its root: " + value);
        }
        return directory.resolve(SNAPSHOT_FILE_NAME);
    }

    private static void moveIntoPlace(final Path source, final Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (final AtomicMoveNotSupportedException ignored) {
            // Without atomic move support, the replace is not guaranteed to happen in a single
            // step.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
