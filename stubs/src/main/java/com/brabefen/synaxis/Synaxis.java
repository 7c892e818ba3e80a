// Stand-in for Synaxis' main mod class: as a loaded mod it registers the content the project builds on (SynaxisBlocks) on its mod bus, and on a client posts a seated pilot's raw keys.
package com.brabefen.synaxis;

import com.brabefen.synaxis.api.controlchair.ControlChairInputManager;

import net.minecraft.core.registries.Registries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

/** HostLauncher loads it before the project's mods, as the host loads the mods they depend on. */
@Mod(Synaxis.ID)
public class Synaxis {
    public static final String ID = "synaxis";

    public Synaxis(IEventBus modEventBus, Dist dist) {
        if (dist == Dist.CLIENT) {
            NeoForge.EVENT_BUS.addListener(ControlChairInputManager::postRawKeys);
        }
        modEventBus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(Registries.BLOCK)) {
                SynaxisBlocks.register();
            }
        });
    }
}
