// Stand-in for Sable's SubLevelHoldingChunkMap: keeps unloaded sub-levels by id until their chunk loads again (nothing is written to disk).
package dev.ryanhcode.sable.sublevel.storage.holding;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/** A held sub-level belongs to the chunk its pose position is in. */
public class SubLevelHoldingChunkMap {
    private final Map<UUID, ServerSubLevel> held = new LinkedHashMap<>();
    private final Consumer<ServerSubLevel> reload;

    /** reload puts a held sub-level back into its container. */
    public SubLevelHoldingChunkMap(Consumer<ServerSubLevel> reload) {
        this.reload = reload;
    }

    /** Nothing is written to disk; the log shows which saves ran (Taov Core's mixin may cancel one at HEAD). */
    public void saveAll() {
        LogUtils.getLogger().info("Saved {} held sub-levels", held.size());
    }

    public void hold(ServerSubLevel subLevel) {
        held.put(subLevel.getUniqueId(), subLevel);
    }

    public @Nullable ServerSubLevel getHoldingSubLevel(UUID uniqueId) {
        return held.get(uniqueId);
    }

    /** A chunk that becomes loaded gives back the sub-levels held in it. */
    public void updateChunkStatus(ChunkPos chunk, boolean loaded) {
        if (!loaded) {
            return;
        }
        for (ServerSubLevel subLevel : List.copyOf(held.values())) {
            var position = subLevel.logicalPose().position();
            if (Math.floorDiv((int) Math.floor(position.x), 16) == chunk.x && Math.floorDiv((int) Math.floor(position.z), 16) == chunk.z) {
                held.remove(subLevel.getUniqueId());
                reload.accept(subLevel);
            }
        }
    }
}
