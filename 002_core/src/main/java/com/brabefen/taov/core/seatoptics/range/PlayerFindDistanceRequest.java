/*
 * Immutable description of one rangefinder query: who asked, which seat session and scope block
 * entity, the optics snapshot, and the ray to measure along. The compact constructor rejects nulls
 * and non-finite vectors and normalizes the direction, so handlers always receive a finite origin
 * and a unit-length direction.
 */
package com.brabefen.taov.core.seatoptics.range;

import com.brabefen.taov.core.seatoptics.SeatOpticsSnapshot;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record PlayerFindDistanceRequest(
        @NotNull ServerPlayer player,
        @NotNull UUID sessionId,
        @NotNull UUID sourceInstanceId,
        @NotNull WeaponHudSeatRef seat,
        @NotNull BlockEntity scope,
        @NotNull SeatOpticsSnapshot optics,
        boolean scopeViewActive,
        @NotNull Vec3 origin,
        @NotNull Vec3 direction
) {
    public PlayerFindDistanceRequest {
        player = Objects.requireNonNull(player, "player");
        sessionId = Objects.requireNonNull(sessionId, "sessionId");
        sourceInstanceId = Objects.requireNonNull(sourceInstanceId, "sourceInstanceId");
        seat = Objects.requireNonNull(seat, "seat");
        scope = Objects.requireNonNull(scope, "scope");
        optics = Objects.requireNonNull(optics, "optics");
        origin = finite(Objects.requireNonNull(origin, "origin"), "origin");
        Vec3 rawDirection = finite(Objects.requireNonNull(direction, "direction"), "direction");
        // A squared length below 1.0E-9, meaning a length under about 3.2E-5, counts as zero
        // because normalizing it would give no usable direction.
        if (rawDirection.lengthSqr() < 1.0E-9) {
            throw new IllegalArgumentException("Rangefinder direction is zero");
        }
        // The stored direction is unit length; for example, (0, 3, 4) becomes (0, 0.6, 0.8).
        direction = rawDirection.normalize();
    }

    /**
     * Returns the vector unchanged when all three components are finite. NaN or infinity in any
     * component throws IllegalArgumentException naming the field.
     */
    private static Vec3 finite(Vec3 value, String name) {
        if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
        return value;
    }
}
