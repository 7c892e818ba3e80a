/*
 * Read-only side of one cannon battery. It exposes identity, display name and role, snapshots of
 * mount, readiness and autonomy, and the battery's ballistics description.
 */
package com.brabefen.taov.core.cannon.api;

import com.brabefen.taov.core.cannon.ballistics.CannonBallistics;
import com.brabefen.taov.core.cannon.identity.CannonBatteryId;
import com.brabefen.taov.core.cannon.identity.CannonBatteryRole;
import com.brabefen.taov.core.cannon.mount.CannonAutonomySnapshot;
import com.brabefen.taov.core.cannon.mount.CannonMountSnapshot;
import com.brabefen.taov.core.cannon.mount.CannonReadinessSnapshot;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public interface CannonBatteryView {

    @NotNull
    CannonBatteryId id();

    @NotNull
    Component displayName();

    @NotNull
    CannonBatteryRole role();

    @NotNull
    CannonMountSnapshot mount();

    @NotNull
    CannonReadinessSnapshot readiness();

    /**
     * Must not be null; CannonBallistics.UNKNOWN is available as a non-null value when nothing is
     * known.
     */
    @NotNull
    CannonBallistics ballistics();

    @NotNull
    CannonAutonomySnapshot autonomy();
}
