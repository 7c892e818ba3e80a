// Stand-in for the Sable schematic API's placement session: where each saved sub-level and block ended up.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

public class BlueprintPlaceSession {
    private final ServerLevel level;
    private final Map<Integer, BlockPos> origins = new HashMap<>();
    private final Map<Integer, UUID> placedIds = new HashMap<>();
    private final Map<UUID, UUID> uuidMap = new HashMap<>();

    public BlueprintPlaceSession(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    /** Records that saved sub-level id/sourceUuid was placed as placedUuid with its storage minimum at origin. */
    public void addSubLevel(int id, UUID sourceUuid, UUID placedUuid, BlockPos origin) {
        origins.put(id, origin);
        placedIds.put(id, placedUuid);
        uuidMap.put(sourceUuid, placedUuid);
    }

    public Map<UUID, UUID> subLevelUuidMap() {
        return Map.copyOf(uuidMap);
    }

    public @Nullable BlockPos mapBlock(BlueprintBlockRef ref) {
        BlockPos origin = origins.get(ref.subLevelId());
        return origin == null ? null : origin.offset(ref.localPos().getX(), ref.localPos().getY(), ref.localPos().getZ());
    }

    public @Nullable UUID mapSubLevel(BlueprintSubLevelRef ref) {
        return placedIds.get(ref.subLevelId());
    }

    public @Nullable UUID mapSubLevel(UUID sourceUuid) {
        return uuidMap.get(sourceUuid);
    }
}
