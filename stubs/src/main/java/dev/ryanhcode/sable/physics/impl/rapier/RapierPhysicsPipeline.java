// Stand-in for Sable's RapierPhysicsPipeline: one level's active sub-levels by runtime id; a tick moves each by its velocities and steps the stand-in Rapier scene (no collision solving).
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderBakery;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RapierPhysicsPipeline {
    private static final double TICK_SECONDS = 1.0 / 20.0;

    private final ServerLevel level;
    private final Int2ObjectMap<ServerSubLevel> activeSubLevels = new Int2ObjectOpenHashMap<>();
    private final RapierVoxelColliderBakery colliderBakery = new RapierVoxelColliderBakery();
    private final long sceneHandle;

    public RapierPhysicsPipeline(ServerLevel level) {
        this.level = level;
        this.sceneHandle = Rapier3D.getSceneHandle(level);
    }

    public void add(ServerSubLevel subLevel) {
        activeSubLevels.put(subLevel.getRuntimeId(), subLevel);
        Rapier3D.addBody(sceneHandle, subLevel.getRuntimeId(), subLevel.logicalPose());
    }

    public void remove(ServerSubLevel subLevel) {
        activeSubLevels.remove(subLevel.getRuntimeId());
        Rapier3D.removeBody(sceneHandle, subLevel.getRuntimeId());
    }

    public void tick() {
        physicsTick(TICK_SECONDS);
        postPhysicsTicks();
    }

    public void physicsTick(double seconds) {
        for (ServerSubLevel subLevel : activeSubLevels.values()) {
            subLevel.logicalPose().position().fma(seconds, subLevel.linearVelocity());
            Vector3d turn = new Vector3d(subLevel.angularVelocity()).mul(seconds);
            if (turn.lengthSquared() > 0.0) {
                Quaterniond orientation = subLevel.logicalPose().orientation();
                new Quaterniond().rotationAxis(turn.length(), turn.x, turn.y, turn.z).mul(orientation, orientation).normalize();
            }
        }
        Rapier3D.step(sceneHandle, seconds);
    }

    /** End of the tick's physics; the results (queued events, rows) stay in the scene for draining. */
    public void postPhysicsTicks() {
    }

    /**
     * Reports that a body's block touched another body's block, or a world block when other is
     * null. The normal points from the body toward the other side; the relative velocity comes from
     * both sides' velocities at the point.
     */
    public void reportContact(
        ServerSubLevel body,
        BlockPos bodyBlock,
        @Nullable ServerSubLevel other,
        BlockPos otherBlock,
        Vector3dc pointWorld,
        Vector3dc normalWorld,
        double normalImpulse
    ) {
        Vector3d relative = velocityAt(body, pointWorld);
        int colliderHandle = -1;
        if (other != null) {
            relative.sub(velocityAt(other, pointWorld));
        } else {
            colliderHandle = colliderBakery.buildPhysicsDataForBlock(level.getBlockState(otherBlock)).handle();
        }
        Rapier3D.reportContact(sceneHandle, new Rapier3D.Contact(
            body.getRuntimeId(), bodyBlock, other == null ? -1 : other.getRuntimeId(), otherBlock,
            colliderHandle, pointWorld, normalWorld, relative, normalImpulse
        ));
    }

    private static Vector3d velocityAt(ServerSubLevel subLevel, Vector3dc pointWorld) {
        Vector3d arm = new Vector3d(pointWorld).sub(subLevel.logicalPose().position());
        return new Vector3d(subLevel.angularVelocity()).cross(arm).add(subLevel.linearVelocity());
    }
}
