/*
 * An immutable description of one seat optics device: a display name, the scope body and an origin
 * point in that body's model space, the providing body with a block position and facing, and a
 * revision counter. The explicit canonical constructor checks and normalizes every component
 * before assigning it.
 */
package com.brabefen.taov.core.seatoptics;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.NotNull;

public record SeatOpticsSnapshot(
        @NotNull String deviceName,
        @NotNull UUID scopeBodyId,
        double originModelX,
        double originModelY,
        double originModelZ,
        @NotNull UUID providerBodyId,
        @NotNull BlockPos providerModelPos,
        @NotNull Direction providerDirection,
        long revision
) {
    public SeatOpticsSnapshot(
            @NotNull String deviceName,
            @NotNull UUID scopeBodyId,
            double originModelX,
            double originModelY,
            double originModelZ,
            @NotNull UUID providerBodyId,
            @NotNull BlockPos providerModelPos,
            @NotNull Direction providerDirection,
            long revision
    ) {
        // The name is normalized rather than rejected, so a null deviceName is accepted. The UUID,
        // position and direction arguments instead throw NullPointerException with the argument's
        // name.
        deviceName = sanitizeName(deviceName);
        scopeBodyId = Objects.requireNonNull(scopeBodyId, "scopeBodyId");
        providerBodyId = Objects.requireNonNull(providerBodyId, "providerBodyId");
        // Taking immutable() means the stored position cannot change later if the caller passed a
        // mutable BlockPos.
        providerModelPos = Objects.requireNonNull(providerModelPos, "providerModelPos").immutable();
        providerDirection = Objects.requireNonNull(providerDirection, "providerDirection");
        if (!Double.isFinite(originModelX) || !Double.isFinite(originModelY) || !Double.isFinite(originModelZ))
            throw new IllegalArgumentException("Seat optics origin must be finite");
        // Negative revisions are clamped, so -5 is stored as 0.
        revision = Math.max(0L, revision);
        this.deviceName = deviceName;
        this.scopeBodyId = scopeBodyId;
        this.originModelX = originModelX;
        this.originModelY = originModelY;
        this.originModelZ = originModelZ;
        this.providerBodyId = providerBodyId;
        this.providerModelPos = providerModelPos;
        this.providerDirection = providerDirection;
        this.revision = revision;
    }

    /**
     * A null or blank value gives "Scope". Otherwise the value is trimmed, and a trimmed name of
     * 200 characters keeps only its first 128.
     */
    private static String sanitizeName(String value) {
        if (value == null || value.isBlank()) return "Scope";
        String trimmed = value.trim();
        return trimmed.length() <= 128 ? trimmed : trimmed.substring(0, 128);
    }
}
