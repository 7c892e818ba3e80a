/*
 * Immutable snapshot of an arena recovery: stage, block and chunk counters, an optional current
 * chunk and a message. The constructor rejects negative counts and clamps completed counts down to
 * the total. It also requires the two chunk coordinates together and turns a null message into an
 * empty one. A zero total means the total is unknown.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import java.util.Objects;

public record ArenaRecoveryProgress(
        ArenaRecoveryStage stage,
        long examinedBlocks,
        long totalBlocks,
        int completedChunks,
        int totalChunks,
        Integer currentChunkX,
        Integer currentChunkZ,
        String message
) {
    public ArenaRecoveryProgress {
        Objects.requireNonNull(stage, "stage");
        if (examinedBlocks < 0L) {
            throw new IllegalArgumentException("examinedBlocks must be non-negative");
        }
        if (totalBlocks < 0L) {
            throw new IllegalArgumentException("totalBlocks must be non-negative");
        }
        if (completedChunks < 0) {
            throw new IllegalArgumentException("completedChunks must be non-negative");
        }
        if (totalChunks < 0) {
            throw new IllegalArgumentException("totalChunks must be non-negative");
        }
        // Clamping applies only when the total is known (positive): 12 of 10 chunks becomes 10 of
        // 10, but 12 of 0 stays 12.
        if (completedChunks > totalChunks && totalChunks > 0) {
            completedChunks = totalChunks;
        }
        if (examinedBlocks > totalBlocks && totalBlocks > 0L) {
            examinedBlocks = totalBlocks;
        }
        if ((currentChunkX == null) != (currentChunkZ == null)) {
            throw new IllegalArgumentException("current chunk coordinates must both be present or both be absent");
        }
        message = message == null ? "" : message;
    }

    public static ArenaRecoveryProgress unknown() {
        return new ArenaRecoveryProgress(ArenaRecoveryStage.UNKNOWN, 0L, 0L, 0, 0, null, null, "");
    }

    public static ArenaRecoveryProgress completed() {
        return new ArenaRecoveryProgress(ArenaRecoveryStage.COMPLETED, 0L, 0L, 0, 0, null, null, "");
    }

    public static ArenaRecoveryProgress failed(String message) {
        return new ArenaRecoveryProgress(ArenaRecoveryStage.FAILED, 0L, 0L, 0, 0, null, null, message);
    }

    public boolean hasKnownBlockTotal() {
        return totalBlocks > 0L;
    }

    public boolean hasKnownChunkTotal() {
        return totalChunks > 0;
    }

    public boolean hasCurrentChunk() {
        // Checking X alone is enough, because the constructor forces both coordinates to be null
        // together or present together.
        return currentChunkX != null;
    }

    public double percent() {
        // Without a known block total, only COMPLETED reads as 100. Otherwise, for example, 250 of
        // 1000 blocks gives 25.0, which is kept within 0 to 100.
        if (totalBlocks <= 0L) {
            return stage == ArenaRecoveryStage.COMPLETED ? 100.0 : 0.0;
        }
        return Math.min(100.0, Math.max(0.0, examinedBlocks * 100.0 / totalBlocks));
    }
}
