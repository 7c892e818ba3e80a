/*
 * Records which 16×16 chunk columns get block changes inside each arena's box while a session is
 * open. begin opens a session per arena space id, using the box's floored bounds, or drops the
 * session if the main area is not a box. markDirty is given a level id and block position and adds
 * the chunk coordinate to every session that accepts it. stop, suspend and resume only control
 * whether a session accepts positions, and clear removes the session. One shared instance holds
 * all sessions, and every method touching the map is synchronized on it.
 */
package com.brabefen.taov.arcade.infrastructure.snapshot;

import com.brabefen.taov.arcade.runtime.arcade.ArenaChunkCoordinate;
import com.brabefen.taov.arcade.runtime.arcade.ArenaDirtyChunkTracker;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class MinecraftArenaDirtyChunkTracker implements ArenaDirtyChunkTracker {
    /**
     * Single shared instance, so callers that feed markDirty and callers that read dirtyChunks see
     * the same sessions.
     */
    public static final MinecraftArenaDirtyChunkTracker INSTANCE = new MinecraftArenaDirtyChunkTracker();

    /**
     * Keyed by arena space id, so each space has at most one session and a repeat begin replaces
     * the old session along with its recorded chunks.
     */
    private final Map<ArenaSpaceId, Session> sessions = new LinkedHashMap<>();

    private MinecraftArenaDirtyChunkTracker() {
    }

    @Override
    public synchronized void begin(ArenaConfig arena) {
        Objects.requireNonNull(arena, "arena");
        // Only box-shaped main areas get a session; any other geometry removes a previous session,
        // so nothing is recorded for that space and hasTrustedDirtyChunks returns false.
        if (arena.mainArea() instanceof BoxAreaGeometry box) {
            sessions.put(arena.spaceId(), Session.active(arena.spaceId(), arena.levelId(), box));
        } else {
            sessions.remove(arena.spaceId());
        }
    }

    @Override
    public synchronized void stop(ArenaSpaceId spaceId) {
        Session session = sessions.get(Objects.requireNonNull(spaceId, "spaceId"));
        if (session != null) {
            // The session and its recorded chunks stay; only accepts starts rejecting positions.
            session.active = false;
        }
    }

    @Override
    public synchronized void clear(ArenaSpaceId spaceId) {
        sessions.remove(Objects.requireNonNull(spaceId, "spaceId"));
    }

    @Override
    public synchronized void suspend(ArenaSpaceId spaceId) {
        Session session = sessions.get(Objects.requireNonNull(spaceId, "spaceId"));
        if (session != null) {
            // Suspensions nest: two suspend calls need two resume calls before positions are
            // accepted again.
            session.suspended++;
        }
    }

    @Override
    public synchronized void resume(ArenaSpaceId spaceId) {
        Session session = sessions.get(Objects.requireNonNull(spaceId, "spaceId"));
        // The guard keeps an unmatched resume from driving the count below zero.
        if (session != null && session.suspended > 0) {
            session.suspended--;
        }
    }

    @Override
    public synchronized boolean hasTrustedDirtyChunks(ArenaSpaceId spaceId) {
        // True whenever a session exists, whether it is stopped or suspended.
        return sessions.containsKey(Objects.requireNonNull(spaceId, "spaceId"));
    }

    @Override
    public synchronized Set<ArenaChunkCoordinate> dirtyChunks(ArenaSpaceId spaceId) {
        Session session = sessions.get(Objects.requireNonNull(spaceId, "spaceId"));
        // Callers get a copy that later markDirty calls do not change; a space without a session
        // yields an empty set.
        return session == null ? Set.of() : Set.copyOf(session.dirtyChunks);
    }

    public synchronized void markDirty(String levelId, BlockPos pos) {
        Objects.requireNonNull(levelId, "levelId");
        Objects.requireNonNull(pos, "pos");
        // Sessions are checked independently, so a position inside several boxes is recorded by
        // each of them.
        for (Session session : sessions.values()) {
            if (session.accepts(levelId, pos)) {
                // floorDiv rounds toward negative infinity, so x=-1 maps to chunk -1 (plain
                // division would give 0), x=31 to 1 and z=16 to 1.
                ArenaChunkCoordinate dirtied = new ArenaChunkCoordinate(
                        Math.floorDiv(pos.getX(), 16),
                        Math.floorDiv(pos.getZ(), 16)
                );
                session.dirtyChunks.add(dirtied);
            }
        }
    }

    private static final class Session {
        private final ArenaSpaceId spaceId;
        private final String levelId;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int maxX;
        private final int maxY;
        private final int maxZ;
        private final LinkedHashSet<ArenaChunkCoordinate> dirtyChunks = new LinkedHashSet<>();
        private boolean active = true;
        /**
         * Count of outstanding suspend calls; the session accepts positions only while this is
         * zero.
         */
        private int suspended;

        private Session(ArenaSpaceId spaceId, String levelId, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.spaceId = spaceId;
            this.levelId = levelId;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        /**
         * Bounds are floored to block coordinates, so a box edge at 3.7 becomes 3 and one at -0.5
         * becomes -1.
         */
        private static Session active(ArenaSpaceId spaceId, String levelId, BoxAreaGeometry box) {
            return new Session(
                    spaceId,
                    levelId,
                    floor(box.minX()),
                    floor(box.minY()),
                    floor(box.minZ()),
                    floor(box.maxX()),
                    floor(box.maxY()),
                    floor(box.maxZ())
            );
        }

        /**
         * All bounds are inclusive on each axis, and the level id must match exactly.
         */
        private boolean accepts(String levelId, BlockPos pos) {
            return active
                    && suspended == 0
                    && this.levelId.equals(levelId)
                    && pos.getX() >= minX
                    && pos.getX() <= maxX
                    && pos.getY() >= minY
                    && pos.getY() <= maxY
                    && pos.getZ() >= minZ
                    && pos.getZ() <= maxZ;
        }

        private static int floor(double value) {
            return (int) Math.floor(value);
        }
    }
}
