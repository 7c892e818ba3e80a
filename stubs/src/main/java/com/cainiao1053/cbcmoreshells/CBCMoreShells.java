// Stand-in for CBC More Shells' main mod class: as a loaded mod it registers the munition blocks the project loads (CBCMSBlocks) and its sounds (CBCMSSoundEvents) on its mod bus.
package com.cainiao1053.cbcmoreshells;

import com.cainiao1053.cbcmoreshells.index.CBCMSSoundEvents;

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
            } else if (event.getRegistryKey().equals(Registries.SOUND_EVENT)) {
                CBCMSSoundEvents.register(entry -> event.register(Registries.SOUND_EVENT, entry.getId(), entry::getMainEvent));
            }
        });
    }
}
