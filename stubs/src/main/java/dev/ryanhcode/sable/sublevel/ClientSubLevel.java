// Stand-in for Sable's ClientSubLevel: the client's mirror of a server sub-level, made by ClientSubLevelContainer, sharing that sub-level's pose and plot.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    private final LevelPlot plot;

    public ClientSubLevel(Level level, UUID uniqueId, Pose3d pose, LevelPlot plot) {
        super(level, uniqueId, pose);
        this.plot = plot;
    }

    /** The pose drawn this frame (the logical pose; no interpolation). */
    public dev.ryanhcode.sable.companion.math.Pose3d renderPose() {
        return logicalPose();
    }

    @Override
    public LevelPlot getPlot() {
        return plot;
    }
}
