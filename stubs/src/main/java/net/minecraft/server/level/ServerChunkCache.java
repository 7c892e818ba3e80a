// Stand-in for Minecraft's ServerChunkCache: every chunk is always loaded; tickets are only recorded.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Set<Ticket> tickets = new HashSet<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.add(new Ticket(type, pos, distance, key));
    }

    /** Removes the ticket with this same type, chunk, distance and key. */
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.remove(new Ticket(type, pos, distance, key));
    }

    /** The chunk at once: there is no loading or generation. */
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return level.getChunk(chunkX, chunkZ);
    }

    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object key) {
    }
}
