/*
 * Declares dirty-chunk tracking for arena spaces. begin takes a whole arena config, while stop,
 * clear, suspend, resume and both queries are keyed by space id. NONE is a tracker that does
 * nothing: every lifecycle call is a no-op, it never reports trusted dirty chunks, and it returns
 * an empty set for any space.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;

import java.util.Set;

public interface ArenaDirtyChunkTracker {
    ArenaDirtyChunkTracker NONE = new ArenaDirtyChunkTracker() {
        @Override
        public void begin(ArenaConfig arena) {
        }

        @Override
        public void stop(ArenaSpaceId spaceId) {
        }

        @Override
        public void clear(ArenaSpaceId spaceId) {
        }

        @Override
        public void suspend(ArenaSpaceId spaceId) {
        }

        @Override
        public void resume(ArenaSpaceId spaceId) {
        }

        @Override
        public boolean hasTrustedDirtyChunks(ArenaSpaceId spaceId) {
            // NONE vouches for no space, so its empty set below is never presented as a
            // trustworthy answer.
            return false;
        }

        @Override
        public Set<ArenaChunkCoordinate> dirtyChunks(ArenaSpaceId spaceId) {
            return Set.of();
        }
    };

    void begin(ArenaConfig arena);

    void stop(ArenaSpaceId spaceId);

    void clear(ArenaSpaceId spaceId);

    void suspend(ArenaSpaceId spaceId);

    void resume(ArenaSpaceId spaceId);

    boolean hasTrustedDirtyChunks(ArenaSpaceId spaceId);

    Set<ArenaChunkCoordinate> dirtyChunks(ArenaSpaceId spaceId);
}
