/*
 * Lets a block entity hold a weapon-HUD binding and expose it as a seat list or a single seat.
 * Default helpers wrap a single seat into a binding and report or withdraw the block's HUD lease
 * through the shared service. The lease helpers cast this to BlockEntity, so implementers have to
 * be block entities.
 */
package com.brabefen.taov.weapons.weaponhud;

import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.core.weaponhud.server.WeaponHudService;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;

public interface WeaponHudBindable {

    @NotNull
    WeaponHudBinding weaponHudBinding();

    void setWeaponHudBinding(@NotNull WeaponHudBinding binding);

    @NotNull
    default List<WeaponHudSeatRef> weaponHudSeats() {
        return weaponHudBinding().seats();
    }

    @NotNull
    default Optional<WeaponHudSeatRef> weaponHudSeat() {
        return weaponHudBinding().seat();
    }

    default void setWeaponHudSeat(@NotNull Optional<WeaponHudSeatRef> seat) {
        setWeaponHudBinding(WeaponHudBinding.of(seat));
    }

    default void publishWeaponHudLease() {
        WeaponHudService.heartbeat((BlockEntity) this);
    }

    default void withdrawWeaponHudLease() {
        WeaponHudService.withdraw((BlockEntity) this);
    }
}
