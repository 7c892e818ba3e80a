/*
 * Immutable view of a mount's ordnance: the loaded shots, the optional next shot and the fire
 * cycle, plus an empty view for a sampled tick.
 */
package com.brabefen.taov.core.cannon.mount;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public record CannonMountOrdnanceView(
        @NotNull List<CannonAmmoSlot> loadedShots,
        @NotNull Optional<CannonAmmoSlot> nextShot,
        @NotNull CannonCycleView cycle
) {
    public CannonMountOrdnanceView {
        // List.copyOf takes an unmodifiable snapshot and throws on a null list or null elements.
        loadedShots = List.copyOf(loadedShots);
        nextShot = nextShot == null ? Optional.empty() : nextShot;
    }

    @NotNull
    public static CannonMountOrdnanceView empty(long sampledGameTick) {
        return new CannonMountOrdnanceView(
                List.of(),
                Optional.empty(),
                CannonCycleView.unknown(sampledGameTick)
        );
    }
}
