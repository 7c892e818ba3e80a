// Stand-in for Sable's ServerLevelPlot: a server sub-level's plot, which can also clear its blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(ServerLevel level, int index) {
        super(level, index);
    }

    /** Sets every block in the bounding box to air (flag 2: no neighbour updates). */
    public void destroyAllBlocks() {
        BoundingBox3ic box = getBoundingBox();
        if (box == BoundingBox3i.EMPTY) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (!level.getBlockState(pos.set(x, y, z)).isAir()) {
                        level.setBlock(pos.immutable(), Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
        updateBoundingBox();
    }
}
