// Stand-in for CBC's mod class CreateBigCannons: as a loaded mod it registers its blocks the project's cannons are built of (CBCBlocks) and the round its autocannon takes (CBCItems), and it runs CBC's custom explosions.
package rbasamoyai.createbigcannons;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.RegisterEvent;

import rbasamoyai.createbigcannons.index.CBCBlocks;
import rbasamoyai.createbigcannons.index.CBCItems;

/** HostLauncher loads it before the project's mods, as the host loads the mods they depend on. */
@Mod(CreateBigCannons.MOD_ID)
public final class CreateBigCannons {
    public static final String MOD_ID = "createbigcannons";

    public CreateBigCannons(IEventBus modEventBus) {
        modEventBus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(Registries.BLOCK)) {
                CBCBlocks.register();
            } else if (event.getRegistryKey().equals(Registries.ITEM)) {
                CBCItems.register();
            }
        });
    }

    public static void handleCustomExplosion(ServerLevel level, Explosion explosion) {
        explosion.explode();
    }
}
