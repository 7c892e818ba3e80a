// Stand-in for Xaero's Minimap session: the minimap state of the world being played, if any.
package xaero.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xaero.common.minimap.MinimapProcessor;

public final class XaeroMinimapSession {
    private static volatile @Nullable XaeroMinimapSession current;

    private final MinimapProcessor minimapProcessor;

    public XaeroMinimapSession(@NotNull MinimapProcessor minimapProcessor) {
        this.minimapProcessor = minimapProcessor;
    }

    public static @Nullable XaeroMinimapSession getCurrentSession() {
        return current;
    }

    public @NotNull MinimapProcessor getMinimapProcessor() {
        return minimapProcessor;
    }
}
