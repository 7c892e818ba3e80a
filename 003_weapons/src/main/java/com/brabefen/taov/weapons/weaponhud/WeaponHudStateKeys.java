/*
 * Builds a state key that stores a weapon-HUD binding under the given id. It uses the binding's
 * codec for saving, its stream codec for network sync, and the empty binding as the default.
 */
package com.brabefen.taov.weapons.weaponhud;

import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class WeaponHudStateKeys {
    private WeaponHudStateKeys() {
    }

    @NotNull
    public static StateKey<WeaponHudBinding> binding(@NotNull ResourceLocation id) {
        return StateKey.of(
                id,
                WeaponHudBinding.CODEC,
                WeaponHudBinding.STREAM_CODEC,
                WeaponHudBinding.EMPTY
        );
    }
}
