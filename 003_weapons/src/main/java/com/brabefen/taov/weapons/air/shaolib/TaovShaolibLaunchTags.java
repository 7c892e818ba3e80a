/*
 * Stores launch metadata for an air weapon projectile in the NBT tag of its handle's transient
 * store, under fixed "TaovAirWeapon" keys. Weapon id, source block and power are always written.
 * Source body id, projectile id and reason are written only when present or non-blank.
 */
package com.brabefen.taov.weapons.air.shaolib;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.taov.core.airweapon.identity.AirWeaponId;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.NotNull;

public final class TaovShaolibLaunchTags {
    private static final String TAG_WEAPON_ID = "TaovAirWeaponId";
    private static final String TAG_SOURCE_BLOCK = "TaovAirWeaponSourceBlock";
    private static final String TAG_SOURCE_BODY = "TaovAirWeaponSourceBody";
    private static final String TAG_PROJECTILE = "TaovAirWeaponProjectile";
    private static final String TAG_POWER = "TaovAirWeaponPower";
    private static final String TAG_REASON = "TaovAirWeaponReason";

    private TaovShaolibLaunchTags() {
    }

    public static void write(
            @NotNull ProjectileHandle<?> handle,
            @NotNull AirWeaponId weaponId,
            @NotNull BlockPos sourceBlock,
            @NotNull Optional<UUID> sourceBodyId,
            @NotNull String projectileId,
            @NotNull String reason,
            double power
    ) {
        // Values go into the tag in place. Skipped optional keys are not removed, so any value
        // already stored under them stays.
        CompoundTag tag = handle.transientStore().tag();
        tag.putString(TAG_WEAPON_ID, weaponId.toString());
        // toShortString gives comma-separated coordinates, such as "1, 64, -3" for block 1, 64,
        // -3.
        tag.putString(TAG_SOURCE_BLOCK, sourceBlock.toShortString());
        tag.putDouble(TAG_POWER, power);
        sourceBodyId.ifPresent(id -> tag.putString(TAG_SOURCE_BODY, id.toString()));
        // isBlank is true for empty and whitespace-only strings, so neither produces a key.
        if (!projectileId.isBlank()) {
            tag.putString(TAG_PROJECTILE, projectileId);
        }
        if (!reason.isBlank()) {
            tag.putString(TAG_REASON, reason);
        }
    }
}
