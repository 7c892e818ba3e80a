/*
 * Registers three item data component types under the taov_weapons namespace. Each type can be
 * saved to disk through a Codec and synchronized to clients through a stream codec. The holders
 * resolve only after register has attached COMPONENTS to the mod event bus and the registry event
 * has fired. Reading a holder earlier has nothing to return.
 */
package com.brabefen.taov.weapons.registry;

import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.weapons.content.autocannon.manager.SecondaryCannonManagerBinding;
import com.brabefen.taov.weapons.content.dynamicmunition.DynamicMunitionSpec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TaovWeaponDataComponents {
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "taov_weapons");

    /**
     * Here the network form is derived from the same Codec as the saved form, so the two always
     * encode identically.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<DynamicMunitionSpec>> DYNAMIC_MUNITION =
            COMPONENTS.register(
                    "dynamic_munition",
                    () -> DataComponentType.<DynamicMunitionSpec>builder()
                            .persistent(DynamicMunitionSpec.CODEC)
                            .networkSynchronized(ByteBufCodecs.fromCodec(DynamicMunitionSpec.CODEC))
                            .build()
            );

    /**
     * Uses the same pattern as DYNAMIC_MUNITION, so disk and network share one codec.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SecondaryCannonManagerBinding>> SECONDARY_CANNON_MANAGER_BINDING =
            COMPONENTS.register(
                    "secondary_cannon_manager_binding",
                    () -> DataComponentType.<SecondaryCannonManagerBinding>builder()
                            .persistent(SecondaryCannonManagerBinding.CODEC)
                            .networkSynchronized(ByteBufCodecs.fromCodec(SecondaryCannonManagerBinding.CODEC))
                            .build()
            );

    /**
     * Unlike the other two components, this one uses a separate STREAM_CODEC for the network, so
     * any field change to WeaponHudBinding has to be applied to both CODEC and STREAM_CODEC.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<WeaponHudBinding>> WEAPON_HUD_LINKER_SELECTION =
            COMPONENTS.register(
                    "weapon_hud_linker_selection",
                    () -> DataComponentType.<WeaponHudBinding>builder()
                            .persistent(WeaponHudBinding.CODEC)
                            .networkSynchronized(WeaponHudBinding.STREAM_CODEC)
                            .build()
            );

    private TaovWeaponDataComponents() {
    }

    /**
     * This must be given the mod event bus, not the game bus, during mod construction.
     */
    public static void register(IEventBus eventBus) {
        COMPONENTS.register(eventBus);
    }
}
