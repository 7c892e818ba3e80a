// Stand-in for Sable's mod entry point: the HELPER answering where positions and entities are relative to sub-levels.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class Sable {
    public static final String MOD_ID = "sable";
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    /** Storage positions are those inside a sub-level's plot; everything else is world space. */
    public static final class Helper {
        private Helper() {
        }

        /** The sub-level whose plot holds the storage position. */
        public @Nullable SubLevel getContaining(Level level, BlockPos pos) {
            ServerSubLevelContainer container = SubLevelContainer.serverContainer(level);
            return container == null ? null : container.getContaining(pos);
        }

        public @Nullable SubLevel getContaining(Level level, Vector3dc pos) {
            return getContaining(level, BlockPos.containing(pos.x(), pos.y(), pos.z()));
        }

        /** The sub-level the entity's vehicle is in, else the one whose blocks are under its feet. */
        public @Nullable SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
            Entity vehicle = entity.getVehicle();
            if (vehicle != null) {
                SubLevel ridden = getContaining(entity.level(), vehicle.blockPosition());
                if (ridden != null) {
                    return ridden;
                }
            }
            ServerSubLevelContainer container = SubLevelContainer.serverContainer(entity.level());
            if (container == null) {
                return null;
            }
            Vector3d feet = new Vector3d(entity.getX(), entity.getY() - 0.1, entity.getZ());
            return container.getAllSubLevels().stream()
                .filter(subLevel -> !subLevel.isRemoved() && subLevel.contains(feet))
                .findFirst().orElse(null);
        }

        /** The world position of a storage point (unchanged when it is in no plot). */
        public Vector3d projectOutOfSubLevel(Level level, Vector3dc pos, Vector3d dest) {
            SubLevel subLevel = getContaining(level, pos);
            dest.set(pos);
            return subLevel == null ? dest : subLevel.logicalPose().transformPosition(dest);
        }

        public double distanceSquaredWithSubLevels(Level level, Vector3dc first, Vector3dc second) {
            return projectOutOfSubLevel(level, first, new Vector3d())
                .distanceSquared(projectOutOfSubLevel(level, second, new Vector3d()));
        }
    }
}
