// Stand-in for Minecraft's Level: block states, block entities, redstone signals and entities kept in maps (chunks are views of them); no lighting or physics. A projectile or sound in a sub-level's plot goes out at its world position, as Sable's hooks send it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    /** Absent positions are air. */
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Redstone power emitted by each position to all its neighbours. */
    protected final Map<BlockPos, Integer> signals = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    public final RandomSource random = RandomSource.create();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public @Nullable MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public abstract List<? extends Player> players();

    // ---- blocks

    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    /** Every chunk counts as loaded: the maps hold the whole world. */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    /** A view of that chunk of this level's maps; the same object for the same chunk. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), pos -> new LevelChunk(this, pos));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** The stored blocks by position (air is never stored), read-only: what a map of the level is drawn from. */
    public Map<BlockPos, BlockState> blocks() {
        return Collections.unmodifiableMap(blocks);
    }

    /** One above the highest matching block of the column, or the minimum build height. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = getMinBuildHeight();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            boolean counts = switch (type) {
                case OCEAN_FLOOR -> entry.getValue().getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> !(entry.getValue().getBlock() instanceof LeavesBlock);
                default -> true;
            };
            if (pos.getX() == x && pos.getZ() == z && counts) {
                top = Math.max(top, pos.getY() + 1);
            }
        }
        return top;
    }

    /**
     * Replaces the state at pos through its chunk (LevelChunk.setBlockState), then with
     * UPDATE_NEIGHBORS calls neighborChanged on the six neighbours.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            return false;
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        return true;
    }

    /**
     * Stand-in hook behind LevelChunk.setBlockState: the old block's onRemove, the map write, the
     * block entity swap and the new block's onPlace; on the server a sub-level whose plot holds
     * the position is told, as Sable's chunk hook does. Returns the old state, or null if unchanged.
     */
    public @Nullable BlockState writeBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        BlockState old = getBlockState(pos);
        if (old == state) {
            return null;
        }
        pos = pos.immutable();
        old.onRemove(this, pos, state, movedByPiston);
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (old.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    setBlockEntity(created);
                }
            }
        } else if (blockEntities.get(pos) instanceof BlockEntity existing) {
            existing.setBlockState(state);
        }
        state.onPlace(this, pos, old, movedByPiston);
        if (this instanceof ServerLevel server) {
            SubLevelContainer.getContainer(server).onBlockChanged(pos, state);
        }
        return old;
    }

    /** Clients would re-render and resync here; there is no network, so nothing is sent. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Sets air; the stand-in spawns no item drops. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void updateNeighborsAt(BlockPos pos, Block changed) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, changed, pos, false);
        }
    }

    // ---- block entities

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        removeBlockEntity(blockEntity.getBlockPos());
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /** The block entities standing in that chunk. */
    public List<BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        return blockEntities.values().stream()
                .filter(blockEntity -> new ChunkPos(blockEntity.getBlockPos()).equals(chunk))
                .toList();
    }

    /** Runs each block entity's ticker, if its block gives one. */
    protected void tickBlockEntities() {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            if (!blockEntity.isRemoved() && blockEntity.getBlockState().getBlock() instanceof EntityBlock block) {
                tickBlockEntity(block, blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, T blockEntity) {
        BlockEntityTicker<T> ticker = block.getTicker(this, blockEntity.getBlockState(), (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) {
            ticker.tick(this, blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
        }
    }

    // ---- redstone

    /**
     * Stand-in hook (no redstone blocks exist): makes pos emit power 0-15 to all its neighbours
     * and notifies them, as a redstone block or lever would.
     */
    public void setSignal(BlockPos pos, int power) {
        pos = pos.immutable();
        if (power > 0) {
            signals.put(pos, Math.min(15, power));
        } else {
            signals.remove(pos);
        }
        updateNeighborsAt(pos, getBlockState(pos).getBlock());
    }

    /** Power that pos emits toward the block on its side; every side gets the same. */
    public int getSignal(BlockPos pos, Direction direction) {
        return signals.getOrDefault(pos, 0);
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
        }
        return best;
    }

    // ---- entities

    /**
     * A projectile added inside a sub-level's plot leaves the body there, as Sable sends entities
     * out of its plots: it starts at that point's world position, its motion turned with the body.
     * The body's own entities (contraptions, seats) stay in the plot, where they ride with it.
     */
    public boolean addFreshEntity(Entity entity) {
        SubLevel subLevel = entity instanceof Projectile ? Sable.HELPER.getContaining(this, entity.blockPosition()) : null;
        if (subLevel != null) {
            Pose3d pose = subLevel.logicalPose();
            Vector3d position = pose.transformPosition(new Vector3d(entity.getX(), entity.getY(), entity.getZ()));
            Vec3 motion = entity.getDeltaMovement();
            Vector3d worldMotion = pose.transformNormal(new Vector3d(motion.x, motion.y, motion.z));
            entity.setPos(position.x, position.y, position.z);
            entity.setDeltaMovement(new Vec3(worldMotion.x, worldMotion.y, worldMotion.z));
        }
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Takes the entity out of this level without removing it from the game (dimension change). */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    public @Nullable Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Live entities of that class whose position lies in the box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            Vec3 p = entity.position();
            boolean inside = p.x >= box.minX && p.x <= box.maxX && p.y >= box.minY && p.y <= box.maxY
                    && p.z >= box.minZ && p.z <= box.maxZ;
            if (inside && !entity.isRemoved() && type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** Ticks the entities and drops removed ones. */
    protected void tickEntities() {
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        entities.values().removeIf(Entity::isRemoved);
    }

    // ---- sounds and particles

    /** The player hears it: printed with where it plays, a point in a sub-level's plot at its world position. */
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Vector3d heard = Sable.HELPER.projectOutOfSubLevel(this, new Vector3d(x, y, z), new Vector3d());
        System.out.printf(Locale.ROOT, "[sound] %s at %.1f, %.1f, %.1f%n", sound, heard.x, heard.y, heard.z);
    }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    /** Particles are only drawn, and nothing is drawn here. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // ---- explosions

    /** Explosion.explode picks the blocks (its Detonate listeners may edit the list), then those left are removed. */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, false,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        explosion.explode();
        explosion.getToBlow().forEach(pos -> destroyBlock(pos, false));
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK
    }

    // ---- ray casts

    /**
     * The nearest hit of the world's cells and of each sub-level's blocks: a sub-level is walked
     * with the segment mapped through the inverse of its pose, and its hit keeps the plot position
     * and face, with the hit point mapped back into the world. With fluid mode NONE the ray passes
     * through liquid cells.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        boolean liquids = context.getFluid() != ClipContext.Fluid.NONE;
        double[] nearestT = {Double.POSITIVE_INFINITY};
        BlockHitResult nearest = walk(from, to, liquids, pos -> true, UnaryOperator.identity(), nearestT);
        SubLevelContainer container = SubLevelContainer.getContainer(this);
        if (container != null) {
            for (SubLevel subLevel : container.getAllSubLevels()) {
                Pose3d pose = subLevel.logicalPose();
                double[] t = {Double.POSITIVE_INFINITY};
                BlockHitResult hit = walk(inverse(pose, from), inverse(pose, to), liquids, subLevel.getPlot()::contains, local -> {
                    Vector3d world = pose.transformPosition(new Vector3d(local.x, local.y, local.z));
                    return new Vec3(world.x, world.y, world.z);
                }, t);
                if (hit != null && t[0] < nearestT[0]) {
                    nearest = hit;
                    nearestT[0] = t[0];
                }
            }
        }
        if (nearest != null) {
            return nearest;
        }
        Vec3 d = to.subtract(from);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private static Vec3 inverse(Pose3d pose, Vec3 world) {
        Vector3d local = pose.transformPositionInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(local.x, local.y, local.z);
    }

    /**
     * Walks the unit cells the segment crosses (Amanatides-Woo) and stops at the first non-air
     * block that counts, every block being a full cube; a start inside a block hits that block.
     * The hit point goes through toWorld and the hit's fraction of the segment into hitT[0]; null
     * when nothing is hit.
     */
    private @Nullable BlockHitResult walk(Vec3 from, Vec3 to, boolean liquids, Predicate<BlockPos> counts,
            UnaryOperator<Vec3> toWorld, double[] hitT) {
        Vec3 d = to.subtract(from);
        int[] cell = {floor(from.x), floor(from.y), floor(from.z)};
        double[] origin = {from.x, from.y, from.z};
        double[] delta = {d.x, d.y, d.z};
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            tDelta[axis] = delta[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / delta[axis]);
            double toEdge = delta[axis] > 0 ? cell[axis] + 1 - origin[axis] : origin[axis] - cell[axis];
            tMax[axis] = delta[axis] == 0 ? Double.POSITIVE_INFINITY : toEdge * tDelta[axis];
        }
        Direction face = null;
        double t = 0.0D;
        while (t <= 1.0D) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            BlockState state = getBlockState(pos);
            if (!state.isAir() && (liquids || !(state.getBlock() instanceof LiquidBlock)) && counts.test(pos)) {
                hitT[0] = t;
                if (face == null) {
                    return new BlockHitResult(toWorld.apply(from), Direction.getNearest(-d.x, -d.y, -d.z), pos, true);
                }
                return new BlockHitResult(toWorld.apply(from.add(d.scale(t))), face, pos, false);
            }
            int axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[axis];
            tMax[axis] += tDelta[axis];
            boolean positive = delta[axis] > 0;
            cell[axis] += positive ? 1 : -1;
            face = switch (axis) {
                case 0 -> positive ? Direction.WEST : Direction.EAST;
                case 1 -> positive ? Direction.DOWN : Direction.UP;
                default -> positive ? Direction.NORTH : Direction.SOUTH;
            };
        }
        return null;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }
}
