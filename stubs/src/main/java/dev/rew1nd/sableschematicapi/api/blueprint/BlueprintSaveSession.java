// Stand-in for the Sable schematic API's BlueprintSaveSession: the level, the frames being saved and the blocks saved so far.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BlueprintSaveSession {
    private final ServerLevel level;
    private final List<SubLevelSaveFrame> frames;
    private final SavedBlocks savedBlocks = new SavedBlocks(new ArrayList<>());

    public BlueprintSaveSession(ServerLevel level, List<SubLevelSaveFrame> frames) {
        this.level = level;
        this.frames = List.copyOf(frames);
    }

    public ServerLevel level() {
        return level;
    }

    public List<SubLevelSaveFrame> frames() {
        return frames;
    }

    public SavedBlocks savedBlocks() {
        return savedBlocks;
    }

    /** The ref of a non-air block inside a frame; empty when no frame holds it. */
    public Optional<BlueprintBlockRef> blockRef(BlockPos pos) {
        if (pos == null || level.getBlockState(pos).isAir()) {
            return Optional.empty();
        }
        return frames.stream().filter(frame -> frame.contains(pos)).findFirst()
                .map(frame -> new BlueprintBlockRef(frame.id(), frame.localPos(pos)));
    }

    public Optional<BlueprintSubLevelRef> subLevelRef(UUID subLevelUuid) {
        return frames.stream().filter(frame -> frame.sourceUuid().equals(subLevelUuid)).findFirst()
                .map(frame -> new BlueprintSubLevelRef(frame.id(), frame.sourceUuid()));
    }

    public record SavedBlocks(List<BlueprintSavedBlock> blocks) {
    }
}
