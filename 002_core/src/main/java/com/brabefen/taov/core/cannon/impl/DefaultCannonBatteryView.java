/*
 * Immutable battery view that stores the identity, display name, role and the mount, readiness,
 * ballistics and autonomy snapshots exactly as they are given.
 */
package com.brabefen.taov.core.cannon.impl;

import com.brabefen.taov.core.cannon.api.CannonBatteryView;
import com.brabefen.taov.core.cannon.ballistics.CannonBallistics;
import com.brabefen.taov.core.cannon.identity.CannonBatteryId;
import com.brabefen.taov.core.cannon.identity.CannonBatteryRole;
import com.brabefen.taov.core.cannon.mount.CannonAutonomySnapshot;
import com.brabefen.taov.core.cannon.mount.CannonMountSnapshot;
import com.brabefen.taov.core.cannon.mount.CannonReadinessSnapshot;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * There is no compact constructor, so every component, null included, is stored unchanged.
 */
public record DefaultCannonBatteryView(
        @NotNull CannonBatteryId id,
        @NotNull Component displayName,
        @NotNull CannonBatteryRole role,
        @NotNull CannonMountSnapshot mount,
        @NotNull CannonReadinessSnapshot readiness,
        @NotNull CannonBallistics ballistics,
        @NotNull CannonAutonomySnapshot autonomy
) implements CannonBatteryView {
}
