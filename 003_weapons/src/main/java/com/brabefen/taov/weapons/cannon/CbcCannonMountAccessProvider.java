/*
 * Looks up mount access for a block entity, either by wrapping a CannonMountAccessDuck in a new
 * CbcCannonMountAccess or by using a block entity that already implements CannonMountAccess.
 */
package com.brabefen.taov.weapons.cannon;

import com.brabefen.taov.core.cannon.mount.CannonMountAccess;
import com.brabefen.taov.weapons.mixinduck.CannonMountAccessDuck;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CbcCannonMountAccessProvider {
    private CbcCannonMountAccessProvider() {
    }

    public static @NotNull Optional<CannonMountAccess> resolve(
            final @NotNull Level level,
            final @NotNull BlockPos pos
    ) {
        // An unloaded position yields empty without the block entity being queried.
        if (!level.hasChunkAt(pos))
            return Optional.empty();

        return resolve(level.getBlockEntity(pos));
    }

    public static @NotNull Optional<CannonMountAccess> resolve(final @Nullable BlockEntity blockEntity) {
        // The duck check comes first, so a block entity that is both gets a new wrapper on each
        // call. Null matches neither check and yields empty.
        if (blockEntity instanceof CannonMountAccessDuck duck)
            return Optional.of(new CbcCannonMountAccess(duck));
        if (blockEntity instanceof CannonMountAccess mountAccess)
            return Optional.of(mountAccess);
        return Optional.empty();
    }
}
