// Stand-in for Create's main mod class: as a loaded mod it registers its entries the project uses (AllBlocks, AllBlockEntityTypes) on its mod bus.
package com.simibubi.create;

import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Pass it to the start with the project's mods, e.g. {@code HostLauncher.start(dir, Create.class, TaovCore.class, ...)}. */
@Mod(Create.ID)
public class Create {
    public static final String ID = "create";

    public Create(IEventBus modEventBus) {
        modEventBus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(Registries.BLOCK)) {
                AllBlocks.register();
            } else if (event.getRegistryKey().equals(Registries.BLOCK_ENTITY_TYPE)) {
                AllBlockEntityTypes.register();
            }
        });
    }
}
