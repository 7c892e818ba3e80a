/*
 * Lets a source descriptor read and store the seat list kept on a block entity of type B.
 */
package com.brabefen.taov.core.weaponhud;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;

public interface WeaponHudBindingAccess<B extends BlockEntity> {
    @NotNull
    List<WeaponHudSeatRef> read(@NotNull B source);

    void write(@NotNull B source, @NotNull List<WeaponHudSeatRef> seats);
}
