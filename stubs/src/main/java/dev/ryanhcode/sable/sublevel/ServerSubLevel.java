// Stand-in for Sable's ServerSubLevel: a server-side sub-level with its physics runtime id and velocities.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    private final int runtimeId;
    /** World-space velocities in blocks (radians) per second; mutable, read by the physics step. */
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    public ServerSubLevel(ServerLevel level, UUID uniqueId, Pose3d pose, int runtimeId) {
        super(level, uniqueId, pose);
        this.runtimeId = runtimeId;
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
}
