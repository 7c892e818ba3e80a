// Stand-in for Catnip's CachedBuffers: hands out a buffer per partial model and block state, made once and reused.
package net.createmod.catnip.render;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.world.level.block.state.BlockState;

public final class CachedBuffers {
    private static final Map<List<Object>, SuperByteBuffer> CACHE = new HashMap<>();

    private CachedBuffers() {
    }

    public static synchronized SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return CACHE.computeIfAbsent(List.of(partial, referenceState, "partial"), key -> new SuperByteBuffer(partial, referenceState));
    }

    /** The partial turned to the state's facing (no-op here: nothing is drawn). */
    public static synchronized SuperByteBuffer partialFacing(PartialModel partial, BlockState referenceState) {
        return CACHE.computeIfAbsent(List.of(partial, referenceState, "facing"), key -> new SuperByteBuffer(partial, referenceState));
    }
}
