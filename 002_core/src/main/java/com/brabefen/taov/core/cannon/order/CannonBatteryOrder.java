/*
 * Immutable order telling a cannon battery what to track and how to engage it. The compact
 * constructor fills every null or blank field with a default, clamps ticks, and only lets autoFire
 * stay set when the fire discipline allows autonomous release. isIdle and isExpired let callers
 * decide whether the order still applies, and the target key comes from the track provider.
 */
package com.brabefen.taov.core.cannon.order;

import com.brabefen.taov.core.cannon.track.CannonTrackProvider;
import com.brabefen.taov.core.cannon.track.CannonTrackProviders;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public record CannonBatteryOrder(
        @NotNull String orderKey,
        long issuedGameTick,
        @NotNull CannonTrackProvider trackProvider,
        @NotNull CannonEngagementMode engagementMode,
        @NotNull CannonFireDiscipline fireDiscipline,
        @NotNull CannonAimPolicy aimPolicy,
        boolean autoFire,
        int ttlTicks,
        @NotNull String sourceTag
) {
    public CannonBatteryOrder {
        orderKey = Objects.requireNonNullElse(orderKey, "unnamed_order");
        // A null key is replaced first so the blank check below never sees null.
        orderKey = orderKey.isBlank() ? "unnamed_order" : orderKey;
        issuedGameTick = Math.max(0L, issuedGameTick);
        trackProvider = trackProvider == null ? CannonTrackProviders.empty() : trackProvider;
        engagementMode = Objects.requireNonNullElse(engagementMode, CannonEngagementMode.TRACK_ONLY);
        fireDiscipline = Objects.requireNonNullElse(fireDiscipline, CannonFireDiscipline.HOLD_FIRE);
        aimPolicy = Objects.requireNonNullElse(aimPolicy, CannonAimPolicy.CENTER_MASS);
        // Runs after fireDiscipline is defaulted, so a null discipline becomes HOLD_FIRE and
        // forces autoFire off.
        autoFire = autoFire && fireDiscipline.allowsAutonomousRelease();
        // Zero means the order never expires; see isExpired.
        ttlTicks = Math.max(0, ttlTicks);
        sourceTag = Objects.requireNonNullElse(sourceTag, "unspecified");
        sourceTag = sourceTag.isBlank() ? "unspecified" : sourceTag;
    }

    @NotNull
    public static CannonBatteryOrder idle() {
        return new CannonBatteryOrder(
                "idle",
                0L,
                CannonTrackProviders.empty(),
                CannonEngagementMode.TRACK_ONLY,
                CannonFireDiscipline.HOLD_FIRE,
                CannonAimPolicy.CENTER_MASS,
                false,
                0,
                "idle"
        );
    }

    public boolean isIdle() {
        // A negative issue tick is clamped to 0, so such orders also count as idle.
        return issuedGameTick <= 0L || "idle".equals(orderKey);
    }

    public boolean isExpired(long currentGameTick) {
        // Issued at tick 100 with ttlTicks 40, the order is expired from tick 140 on but not at
        // 139.
        return ttlTicks > 0 && (currentGameTick - issuedGameTick) >= ttlTicks;
    }

    @NotNull
    public String targetKey() {
        return trackProvider.targetKey();
    }
}
