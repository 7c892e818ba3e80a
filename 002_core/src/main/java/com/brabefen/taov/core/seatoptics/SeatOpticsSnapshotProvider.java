/*
 * A hook that returns a seat optics snapshot for a block entity, or empty when it has none.
 */
package com.brabefen.taov.core.seatoptics;

import java.util.Optional;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface SeatOpticsSnapshotProvider<B extends BlockEntity> {
    @NotNull Optional<SeatOpticsSnapshot> snapshot(@NotNull B blockEntity);
}
