// Stand-in for the Sable schematic API's SubLevelSaveFrame: one sub-level being saved and the storage box saved for it.
package dev.rew1nd.sableschematicapi.api.blueprint;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public record SubLevelSaveFrame(int id, ServerSubLevel subLevel, UUID sourceUuid, BoundingBox3i storageBounds) {
    public boolean contains(BlockPos pos) {
        BoundingBox3i b = storageBounds;
        return pos.getX() >= b.minX() && pos.getX() <= b.maxX() && pos.getY() >= b.minY() && pos.getY() <= b.maxY()
                && pos.getZ() >= b.minZ() && pos.getZ() <= b.maxZ();
    }

    public BlockPos localPos(BlockPos storagePos) {
        return storagePos.offset(-storageBounds.minX(), -storageBounds.minY(), -storageBounds.minZ());
    }
}
