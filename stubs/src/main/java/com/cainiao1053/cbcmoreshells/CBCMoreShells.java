// Stand-in for CBC More Shells' main mod class: as a loaded mod it registers the munition blocks the project loads (CBCMSBlocks) on its mod bus.
package com.cainiao1053.cbcmoreshells;

import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.RegisterEvent;

/** HostLauncher loads it before the project's mods, as the host loads the mods they depend on. */
@Mod(CBCMoreShells.ID)
public class CBCMoreShells {
    public static final String ID = "cbcmoreshells";

    public CBCMoreShells(IEventBus modEventBus) {
        modEventBus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(Registries.BLOCK)) {
                CBCMSBlocks.register();
            }
        });
    }
}
