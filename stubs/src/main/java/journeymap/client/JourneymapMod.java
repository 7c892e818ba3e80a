// Stand-in for JourneyMap's client mod entry: on joining a world it enables mapping into the world's map folder under the game folder, maps on client ticks, and stops on leaving.
package journeymap.client;

import java.io.File;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** HostLauncher loads it before the project's mods, as the host loads the mods they use. */
@Mod(value = "journeymap", dist = Dist.CLIENT)
public class JourneymapMod {
    public JourneymapMod() {
        JourneymapClient client = JourneymapClient.getInstance();
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, event -> client.joinWorld(worldDir()));
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> client.setEnabled(false));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> client.clientTick());
    }

    /** The single-player world's map folder: journeymap/data/sp/<the world's folder name> in the game folder. */
    private static File worldDir() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        String world = server.getWorldPath(LevelResource.ROOT).getFileName().toString();
        return FMLPaths.GAMEDIR.get().resolve("journeymap").resolve("data").resolve("sp").resolve(world).toFile();
    }
}
