// Stand-in for Sable's PhysicsChunkTicketManager: whether a chunk is loaded enough for physics.
package dev.ryanhcode.sable.sublevel.system.ticket;

import net.minecraft.world.level.Level;

public final class PhysicsChunkTicketManager {
    private PhysicsChunkTicketManager() {
    }

    public static boolean isChunkLoadedEnough(Level level, int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }
}
