// Stand-in for Xaero's MapSaveLoad: the queue of region loads and branch recaches that were asked for.
package xaero.map.file;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xaero.map.region.BranchLeveledRegion;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapRegion;

public final class MapSaveLoad {
    private final List<LeveledRegion<?>> requested = new CopyOnWriteArrayList<>();
    private volatile @Nullable LeveledRegion<?> nextToLoadByViewing;

    public void requestLoad(@NotNull MapRegion region, @NotNull String reason) {
        region.setReloadHasBeenRequested(true, reason);
        if (!requested.contains(region)) {
            requested.add(region);
        }
    }

    public void requestBranchCache(@NotNull BranchLeveledRegion region, @NotNull String reason, boolean prioritize) {
        region.setRecacheHasBeenRequested(true, reason);
        requested.remove(region);
        if (prioritize) {
            requested.addFirst(region);
        } else {
            requested.add(region);
        }
    }

    public void setNextToLoadByViewing(@Nullable LeveledRegion<?> region) {
        nextToLoadByViewing = region;
    }
}
