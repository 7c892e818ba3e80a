// Stand-in for Minecraft's ClientLevel: the integrated client's view of a server level; block, block entity and time reads go straight to it (no chunk sync), an entity asked for by id is the client's own copy of the server's, and it runs the block entities' client ticks.
package net.minecraft.client.multiplayer;

import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final ServerLevel source;
    /** The client's copies of the server's entities, by the server entity's id. */
    private final Map<Integer, Entity> copies = new HashMap<>();

    /** Mirrors the level the integrated server runs for the same dimension. */
    public ClientLevel(ServerLevel source) {
        super(source.dimension(), true);
        this.source = source;
    }

    /** Only the local player is known on this side. */
    @Override
    public List<LocalPlayer> players() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.level() == this ? List.of(player) : List.of();
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public RegistryAccess registryAccess() {
        return source.registryAccess();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source.getBlockState(pos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return source.getBlockEntity(pos);
    }

    /**
     * The client's copy of the server's entity of that id (the id the server sends for it): made
     * of its type when first asked for, and standing where the server's stands; none once the
     * server's is gone, or for a type the client doesn't make this way (players).
     */
    @Override
    public @Nullable Entity getEntity(int id) {
        Entity served = source.getEntity(id);
        if (served == null) {
            copies.remove(id);
            return null;
        }
        Entity copy = copies.computeIfAbsent(id, ignored -> served.getType().create(this));
        if (copy != null) {
            copy.setPos(served.position());
        }
        return copy;
    }

    @Override
    public Map<BlockPos, BlockState> blocks() {
        return source.blocks();
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return source.getHeight(type, x, z);
    }

    /**
     * One client tick of the block entities: each one's client ticker runs, as the client level
     * runs them. Client and server share one block entity object here, so while its ticker runs it
     * sits in this level, as the client's copy would; and only Synaxis' block entities are ticked,
     * whose tick takes the client branch before touching anything the server's tick keeps (the
     * others' shared counters would run twice).
     */
    public void tickEntities() {
        for (BlockEntity blockEntity : source.blockEntities()) {
            if (blockEntity instanceof OnPhysicsBodyBlockEntity && !blockEntity.isRemoved()
                    && blockEntity.getBlockState().getBlock() instanceof EntityBlock block) {
                tickBlockEntity(block, blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, T blockEntity) {
        BlockEntityTicker<T> ticker = block.getTicker(this, blockEntity.getBlockState(), (BlockEntityType<T>) blockEntity.getType());
        if (ticker == null) {
            return;
        }
        Level serverLevel = blockEntity.getLevel();
        blockEntity.setLevel(this);
        try {
            ticker.tick(this, blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
        } finally {
            blockEntity.setLevel(serverLevel);
        }
    }
}
