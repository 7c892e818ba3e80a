// Stand-in for Xaero's MinimapProcessor: owns the minimap writer.
package xaero.common.minimap;

import org.jetbrains.annotations.NotNull;

import xaero.common.minimap.write.MinimapWriter;

public final class MinimapProcessor {
    private final MinimapWriter minimapWriter;

    public MinimapProcessor(@NotNull MinimapWriter minimapWriter) {
        this.minimapWriter = minimapWriter;
    }

    public @NotNull MinimapWriter getMinimapWriter() {
        return minimapWriter;
    }
}
