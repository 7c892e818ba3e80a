// Stand-in for Sable's ServerSubLevel: a server-side sub-level with its physics runtime id, velocities and mass.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    private final int runtimeId;
    private final ServerLevelPlot plot;
    private final MassTracker massTracker = new MassTracker();
    private final SubLevelHeatMapManager heatMapManager = new SubLevelHeatMapManager(this);
    /** World-space velocities in blocks (radians) per second; mutable, read by the physics step. */
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    public ServerSubLevel(ServerLevel level, UUID uniqueId, Pose3d pose, int runtimeId, ServerLevelPlot plot) {
        super(level, uniqueId, pose);
        this.runtimeId = runtimeId;
        this.plot = plot;
    }

    @Override
    public ServerLevelPlot getPlot() {
        return plot;
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public int getRuntimeId() {
        return runtimeId;
    }

    public Vector3d linearVelocity() {
        return linearVelocity;
    }

    public Vector3d angularVelocity() {
        return angularVelocity;
    }

    public SubLevelHeatMapManager getHeatMapManager() {
        return heatMapManager;
    }

    /** Mass of this sub-level's own blocks. */
    public MassTracker getSelfMassTracker() {
        return massTracker;
    }

    /** Mass including anything merged in; the stand-in merges nothing, so it is the own mass. */
    public MassTracker getMassTracker() {
        return massTracker;
    }

    /** Recounts the blocks' mass. */
    public void updateMergedMassData(float partialTick) {
        if (plot.getBoundingBox() == BoundingBox3i.EMPTY) {
            plot.updateBoundingBox();
        }
        massTracker.recompute(getLevel(), plot.getBoundingBox());
    }
}
