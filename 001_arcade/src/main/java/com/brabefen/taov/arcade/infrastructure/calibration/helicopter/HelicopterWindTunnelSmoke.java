/*
 * Checks that the server's Sable physics pipeline moves a body. It spawns a one-block sub-level at
 * height 64, gives it an upward linear impulse and ticks the sub-level container twenty times
 * while sampling pose and velocities. It passes if the block picked up vertical speed or rose.
 * Once spawned, the sub-level is removed in a finally block on both the success and failure paths,
 * and runtime exceptions become a failed result instead of propagating.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;

/**
 * Executable server-side smoke test entrypoint for the Sable pipeline.
 *
 * <p>This is more than a spawn check: it applies a known linear
 * impulse and records concrete Sable rigid-body readbacks after server ticks.
 */
public final class HelicopterWindTunnelSmoke {
    private HelicopterWindTunnelSmoke() {
    }

    public static WindTunnelSmokeResult run(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return WindTunnelSmokeResult.failed("Sable sub-level container is not available");
        }

        SubLevelPhysicsSystem physicsSystem = container.physicsSystem();
        // Declared outside the try so the finally block can see it. It stays null if spawning
        // throws, and cleanup then has nothing to remove.
        ServerSubLevel subLevel = null;
        try {
            subLevel = spawnSingleBlock(container);
            RigidBodyHandle handle = physicsSystem.getPhysicsHandle(subLevel);

            List<String> samples = new ArrayList<>();
            // Impulse (0, 2, 0) is applied once, before the first tick; this method applies no
            // further force.
            handle.applyLinearImpulse(new Vector3d(0.0D, 2.0D, 0.0D));
            for (int tick = 0; tick < 20; tick++) {
                container.tick();
                // Samples at 1-based ticks 1, 5, 10 and 20, with each velocity readback written
                // into a fresh Vector3d.
                if (tick == 0 || tick == 4 || tick == 9 || tick == 19) {
                    Vector3d position = subLevel.logicalPose().position();
                    Vector3d linearVelocity = handle.getLinearVelocity(new Vector3d());
                    Vector3d angularVelocity = handle.getAngularVelocity(new Vector3d());
                    samples.add("tick=%d pos=(%.3f,%.3f,%.3f) vel=(%.3f,%.3f,%.3f) omega=(%.3f,%.3f,%.3f)".formatted(
                        tick + 1,
                        position.x,
                        position.y,
                        position.z,
                        linearVelocity.x,
                        linearVelocity.y,
                        linearVelocity.z,
                        angularVelocity.x,
                        angularVelocity.y,
                        angularVelocity.z
                    ));
                }
            }

            Vector3d finalVelocity = handle.getLinearVelocity(new Vector3d());
            // Either signal counts: vertical speed above 1e-4 in magnitude, or a height more than
            // 0.001 above the spawn height of 64 set in spawnSingleBlock. A body that rose and
            // then came to rest therefore still passes.
            boolean moved = Math.abs(finalVelocity.y) > 1.0E-4D || subLevel.logicalPose().position().y > 64.001D;
            String message = moved
                ? "global Sable wind tunnel smoke passed"
                : "global Sable wind tunnel did not produce visible motion";
            return new WindTunnelSmokeResult(moved, message, List.copyOf(samples));
        } catch (RuntimeException exception) {
            return WindTunnelSmokeResult.failed(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        } finally {
            // Skipped when the sub-level was never created or is already removed, so removal is
            // requested at most once here.
            if (subLevel != null && !subLevel.isRemoved()) {
                container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
            }
        }
    }

    /**
     * Allocates a sub-level posed at (0, 64, 0) and creates an empty chunk at the plot's centre.
     * It then writes one diamond block at BlockPos.ZERO through the plot's embedded accessor with
     * the UPDATE_ALL flags and calls updateLastPose before handing the sub-level back.
     */
    private static ServerSubLevel spawnSingleBlock(ServerSubLevelContainer container) {
        Pose3d pose = new Pose3d();
        pose.position().set(0.0D, 64.0D, 0.0D);
        ServerSubLevel subLevel = (ServerSubLevel) container.allocateNewSubLevel(pose);
        LevelPlot plot = subLevel.getPlot();
        ChunkPos center = plot.getCenterChunk();
        plot.newEmptyChunk(center);
        plot.getEmbeddedLevelAccessor().setBlock(BlockPos.ZERO, Blocks.DIAMOND_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        subLevel.updateLastPose();
        return subLevel;
    }
}
