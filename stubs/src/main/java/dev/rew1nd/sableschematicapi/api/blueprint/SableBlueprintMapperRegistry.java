// Stand-in for the Sable schematic API's mapper registry: one block mapper per block entity type.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.jetbrains.annotations.Nullable;

public final class SableBlueprintMapperRegistry {
    private static final Map<BlockEntityType<?>, SableBlueprintBlockMapper> MAPPERS = new HashMap<>();

    private SableBlueprintMapperRegistry() {
    }

    /** Replaces any mapper registered for the type. */
    public static synchronized void register(BlockEntityType<?> type, SableBlueprintBlockMapper mapper) {
        MAPPERS.put(type, mapper);
    }

    public static synchronized @Nullable SableBlueprintBlockMapper get(BlockEntityType<?> type) {
        return MAPPERS.get(type);
    }
}
