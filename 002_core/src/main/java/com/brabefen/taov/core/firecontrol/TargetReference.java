/*
 * Ways to name a target: a fixed position and velocity, an entity by UUID in a dimension, or a
 * point fixed in a physics body's local frame. Each kind string names the variant in diagnostic
 * reasons such as unsupported_reference.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public interface TargetReference {

    @NotNull String kind();

    record Kinematic(@NotNull Vector3d position, @NotNull Vector3d velocity) implements TargetReference {

        public Kinematic {
            // Copies the inputs so the stored state cannot change through the caller's vectors.
            position = new Vector3d(Objects.requireNonNull(position, "position"));
            velocity = new Vector3d(Objects.requireNonNull(velocity, "velocity"));
        }

        @Override
        public @NotNull String kind() {
            return "kinematic";
        }
    }

    record Entity(@NotNull ResourceLocation dimension, @NotNull UUID entityId) implements TargetReference {

        public Entity {
            // The dimension is a resource location, and resolvers compare it with the level's
            // dimension location.
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(entityId, "entityId");
        }

        @Override
        public @NotNull String kind() {
            return "entity";
        }
    }

    record BodyLocal(@NotNull ResourceLocation dimension, @NotNull UUID bodyId, @NotNull Vector3d localOffset)
            implements TargetReference {

        public BodyLocal {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(bodyId, "bodyId");
            // The offset is in the body's local frame, and the copy keeps it fixed for later
            // conversions to world coordinates.
            localOffset = new Vector3d(Objects.requireNonNull(localOffset, "localOffset"));
        }

        @Override
        public @NotNull String kind() {
            return "body_local";
        }
    }
}
