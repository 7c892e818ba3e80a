// Stand-in for Shaolib's BlockBodyResolver: tells which physics body a stored block belongs to, and where the bodies are.
package com.brabefen.shaolib.api.block;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4dc;

public interface BlockBodyResolver {
    BlockBodyResolver NONE = (level, pos) -> Optional.empty();

    /** The body owning the block stored at pos; empty for world (ground) blocks. */
    Optional<UUID> bodyId(Level level, BlockPos pos);

    /** Each live body's block-storage-to-world transform; none by default. */
    default Map<UUID, Matrix4dc> bodyFrames(Level level) {
        return Map.of();
    }
}
