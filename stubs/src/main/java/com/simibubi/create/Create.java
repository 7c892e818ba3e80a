// Stand-in for Create's main mod class: as a loaded mod it registers its entries the project uses (AllBlocks, AllBlockEntityTypes, AllItems, AllEntityTypes) on its mod bus.
package com.simibubi.create;

import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.RegisterEvent;

/** HostLauncher loads it before the project's mods, as the host loads the mods they depend on. */
@Mod(Create.ID)
public class Create {
    public static final String ID = "create";

    public Create(IEventBus modEventBus) {
        modEventBus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(Registries.BLOCK)) {
                AllBlocks.register();
            } else if (event.getRegistryKey().equals(Registries.BLOCK_ENTITY_TYPE)) {
                AllBlockEntityTypes.register();
            } else if (event.getRegistryKey().equals(Registries.ITEM)) {
                AllItems.register();
            } else if (event.getRegistryKey().equals(Registries.ENTITY_TYPE)) {
                AllEntityTypes.register();
            }
        });
    }
}
