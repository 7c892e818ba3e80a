package com.brabefen.taov.arcade.infrastructure.snapshot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * The one feed of dirty arena chunks: every block change the arcade allows (explosions, impacts,
 * penetrations, terrain tools) is reported here. LevelChunkDirtyTrackerMixin is switched off, so
 * without these reports a DIRTY_ONLY recovery would restore nothing.
 */
public final class ArenaWorldMutationTracker {
    private ArenaWorldMutationTracker() {
    }

    /**
     * Client levels are ignored. The tracker itself decides whether the position lies inside an
     * active, unsuspended arena session.
     */
    public static void recordDestroyedBlock(Level level, BlockPos pos) {
        if (level == null || pos == null || level.isClientSide()) {
            return;
        }
        MinecraftArenaDirtyChunkTracker.INSTANCE.markDirty(level.dimension().location().toString(), pos);
    }
}
