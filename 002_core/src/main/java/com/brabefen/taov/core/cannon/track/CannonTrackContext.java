/*
 * Immutable input handed to a CannonTrackProvider for one sample: game time, dimension, an
 * optional server level, battery id, shooter position, velocity and current aim direction, plus
 * the ballistics model.
 */
package com.brabefen.taov.core.cannon.track;

import com.brabefen.taov.core.cannon.ballistics.CannonBallistics;
import com.brabefen.taov.core.cannon.identity.CannonBatteryId;
import com.brabefen.taov.core.math.TaovVectors;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public record CannonTrackContext(
        long gameTime,
        @NotNull ResourceKey<Level> dimension,
        @Nullable ServerLevel level,
        @NotNull CannonBatteryId batteryId,
        @NotNull Vector3d shooterPositionWorld,
        @NotNull Vector3d shooterVelocityWorld,
        @NotNull Vector3d currentAimDirectionWorld,
        @NotNull CannonBallistics ballistics
) {

    /**
     * Negative game time becomes 0. Dimension, battery id and ballistics must be non-null or
     * construction throws NullPointerException, while level may stay null and the three vectors
     * pass through TaovVectors.copyOrZero.
     */
    public CannonTrackContext {
        gameTime = Math.max(0L, gameTime);
        dimension = Objects.requireNonNull(dimension, "dimension");
        batteryId = Objects.requireNonNull(batteryId, "batteryId");
        shooterPositionWorld = TaovVectors.copyOrZero(shooterPositionWorld);
        shooterVelocityWorld = TaovVectors.copyOrZero(shooterVelocityWorld);
        currentAimDirectionWorld = TaovVectors.copyOrZero(currentAimDirectionWorld);
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
    }
}
