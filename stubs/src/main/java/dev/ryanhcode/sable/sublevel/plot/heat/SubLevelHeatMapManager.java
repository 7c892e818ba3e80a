// Stand-in for Sable's SubLevelHeatMapManager: watches a sub-level's blocks and splits off the groups no longer connected to the rest.
package dev.ryanhcode.sable.sublevel.plot.heat;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Blocks are connected through their faces. A removed block marks the sub-level for a split check. */
public class SubLevelHeatMapManager {
    private final ServerSubLevel subLevel;
    private boolean dirty;

    public SubLevelHeatMapManager(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The largest group stays; every other group becomes a new sub-level. */
    public void split() {
        dirty = false;
        subLevel.getPlot().updateBoundingBox();
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        if (box == BoundingBox3i.EMPTY) {
            return;
        }
        ServerLevel level = subLevel.getLevel();
        List<List<BlockPos>> groups = groups(level, box);
        if (groups.size() < 2) {
            return;
        }
        groups.sort(Comparator.comparingInt((List<BlockPos> group) -> group.size()).reversed());
        for (List<BlockPos> group : groups.subList(1, groups.size())) {
            BoundingBox3i bounds = new BoundingBox3i(group.get(0).getX(), group.get(0).getY(), group.get(0).getZ(),
                group.get(0).getX(), group.get(0).getY(), group.get(0).getZ());
            group.forEach(pos -> bounds.expandTo(pos.getX(), pos.getY(), pos.getZ()));
            SubLevelAssemblyHelper.assembleBlocks(level, group.get(0), group, bounds);
        }
        // Moving the groups out removed their blocks here; that needs no further check.
        dirty = false;
        subLevel.getPlot().updateBoundingBox();
        subLevel.updateMergedMassData(1.0F);
        SubLevelContainer.getContainer(level).physicsPipeline().onStatsChanged(subLevel);
    }

    private static List<List<BlockPos>> groups(ServerLevel level, BoundingBox3ic box) {
        Set<BlockPos> seen = new HashSet<>();
        List<List<BlockPos>> groups = new ArrayList<>();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockPos start = new BlockPos(x, y, z);
                    if (seen.contains(start) || level.getBlockState(start).isAir()) {
                        continue;
                    }
                    List<BlockPos> group = new ArrayList<>();
                    ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(start));
                    seen.add(start);
                    while (!queue.isEmpty()) {
                        BlockPos pos = queue.poll();
                        group.add(pos);
                        for (Direction direction : Direction.values()) {
                            BlockPos next = pos.relative(direction);
                            if (box.contains(next.getX(), next.getY(), next.getZ()) && !seen.contains(next)
                                && !level.getBlockState(next).isAir()) {
                                seen.add(next);
                                queue.add(next);
                            }
                        }
                    }
                    groups.add(group);
                }
            }
        }
        return groups;
    }
}
