// Stand-in for Minecraft's ServerLevel: a Level owned by a MinecraftServer; no chunks, lighting or physics, and a save writes nothing but runs Sable's save of its held sub-levels.
package net.minecraft.server.level;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> players() {
        return entities.values().stream()
                .filter(entity -> entity instanceof ServerPlayer && !entity.isRemoved())
                .map(ServerPlayer.class::cast)
                .toList();
    }

    public @Nullable Entity getEntity(UUID uuid) {
        return entities.values().stream()
                .filter(entity -> !entity.isRemoved() && entity.getUUID().equals(uuid))
                .findFirst().orElse(null);
    }

    /** The block entities standing in this level; the integrated client's level ticks them too. */
    public List<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** Advances the game time, then ticks block entities and entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        tickBlockEntities();
        tickEntities();
    }

    /**
     * Particles are only drawn by clients and nothing is drawn here, so nothing is sent; returns
     * the number of players that would receive them.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return players().size();
    }

    /** The world lives in memory only; the save's part that runs is Sable's, of its held sub-levels. */
    public void save(@Nullable ProgressListener progress, boolean flush, boolean skipSave) {
        if (!skipSave) {
            SubLevelContainer.getContainer(this).getHoldingChunkMap().saveAll();
        }
    }
}
