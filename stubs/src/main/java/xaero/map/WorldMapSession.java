// Stand-in for Xaero's World Map session: the world map state of the world being played, if any.
package xaero.map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorldMapSession {
    private static volatile @Nullable WorldMapSession current;

    private final MapProcessor mapProcessor;
    private volatile boolean usable;

    public WorldMapSession(@NotNull MapProcessor mapProcessor) {
        this.mapProcessor = mapProcessor;
    }

    public static @Nullable WorldMapSession getCurrentSession() {
        return current;
    }

    public boolean isUsable() {
        return usable;
    }

    public @NotNull MapProcessor getMapProcessor() {
        return mapProcessor;
    }
}
