// Stand-in for JourneyMap's FileHandler: where the current world's map data lives.
package journeymap.client.io;

import java.io.File;

import journeymap.client.JourneymapClient;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

public final class FileHandler {
    private FileHandler() {
    }

    /** Null while no world is loaded. */
    public static @Nullable File getJMWorldDir(Minecraft minecraft) {
        return minecraft.level == null ? null : JourneymapClient.getInstance().worldDir();
    }
}
