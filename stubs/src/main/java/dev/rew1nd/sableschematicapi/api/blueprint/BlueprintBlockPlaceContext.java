// Stand-in for the Sable schematic API's place context: the block being placed within its placement session.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

public record BlueprintBlockPlaceContext(BlueprintPlaceSession session, BlockPos storagePos) {
    public ServerLevel level() {
        return session.level();
    }

    public @Nullable BlockPos mapBlock(BlueprintBlockRef ref) {
        return session.mapBlock(ref);
    }

    public @Nullable UUID mapSubLevel(UUID sourceUuid) {
        return session.mapSubLevel(sourceUuid);
    }
}
