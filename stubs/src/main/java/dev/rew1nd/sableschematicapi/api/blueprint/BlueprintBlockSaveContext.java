// Stand-in for the Sable schematic API's save context: the block entity being saved within its session.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public record BlueprintBlockSaveContext(BlueprintSaveSession session, BlockPos storagePos, BlockEntity blockEntity) {
    public ServerLevel level() {
        return session.level();
    }

    public Optional<BlueprintBlockRef> blockRef(BlockPos pos) {
        return session.blockRef(pos);
    }

    public Optional<BlueprintSubLevelRef> subLevelRef(UUID subLevelUuid) {
        return session.subLevelRef(subLevelUuid);
    }
}
