/*
 * Puts an arena's blocks, block entities and scheduled block and fluid ticks back to the state
 * held in its stored chunk snapshot. The work runs as a task that is advanced by repeated tick
 * calls on the server thread, so it can be spread over many ticks. recover builds the task. A FULL
 * scope covers every snapshot chunk, and any other scope covers only the chunks the dirty tracker
 * recorded. For each chunk the task holds a region ticket until the chunk is loaded. It then
 * clears block entities and ticks inside the bounds and suspends dirty tracking. Next it rewrites
 * differing blocks within a per-tick budget. Finally it reloads the snapshot's block entities and
 * ticks, updates clients, resumes tracking and releases the ticket. Any exception moves the task
 * to FAILED after it resumes tracking and releases the ticket.
 */
package com.brabefen.taov.arcade.infrastructure.snapshot;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.arcade.ArenaChunkCoordinate;
import com.brabefen.taov.arcade.runtime.arcade.ArenaDirtyChunkTracker;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRecoverService;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRecoveryProgress;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRecoveryRequest;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRecoveryScope;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRecoveryStage;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRecoveryStatus;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRecoveryTask;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.match.MatchContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;

public final class MinecraftArenaRecoverService implements ArenaRecoverService {
    /**
     * Upper limit on cells examined in one restoreBlocks call; a chunk with more cells carries on
     * from the saved cursor on later ticks.
     */
    private static final int BLOCKS_PER_TICK = 409600;
    /**
     * Number of polls in waitForChunk without the chunk being loaded before the task fails.
     */
    private static final int CHUNK_LOAD_TIMEOUT_TICKS = 600;
    // update clients, known shape, suppress drops
    private static final int RESTORE_FLAGS = 50;
    /**
     * Ticket type for keeping recovery chunks loaded; the comparator orders keys by space id, then
     * by packed chunk position.
     */
    private static final TicketType<RecoveryTicketKey> RECOVERY_TICKET = TicketType.create(
            "taov_arcade_recovery",
            Comparator.comparing(RecoveryTicketKey::spaceId).thenComparingLong(key -> key.pos().toLong())
    );

    private final MinecraftServer server;
    private final ArenaChunkSnapshotStore store;
    private final ArenaDirtyChunkTracker dirtyChunks;

    public MinecraftArenaRecoverService(
            MinecraftServer server,
            ArenaChunkSnapshotStore store,
            ArenaDirtyChunkTracker dirtyChunks
    ) {
        this.server = Objects.requireNonNull(server, "server");
        this.store = Objects.requireNonNull(store, "store");
        this.dirtyChunks = Objects.requireNonNull(dirtyChunks, "dirtyChunks");
    }

    @Override
    public ArenaRecoveryTask recover(ArenaConfig arena) {
        return recover(arena, ArenaRecoveryRequest.full());
    }

    @Override
    public ArenaRecoveryTask recover(ArenaConfig arena, ArenaRecoveryScope scope) {
        Objects.requireNonNull(scope, "scope");
        // Any non-FULL scope becomes a dirty-only request for the chunks the tracker recorded.
        return recover(arena, scope == ArenaRecoveryScope.FULL
                ? ArenaRecoveryRequest.full()
                : ArenaRecoveryRequest.dirtyOnly(dirtyChunks.dirtyChunks(arena.spaceId())));
    }

    @Override
    public ArenaRecoveryTask recover(ArenaConfig arena, ArenaRecoveryRequest request) {
        // Nothing is read or changed here; all work happens in later tick calls.
        return new Task(
                Objects.requireNonNull(arena, "arena"),
                Objects.requireNonNull(request, "request")
        );
    }

    private final class Task implements ArenaRecoveryTask {
        private final ArenaConfig arena;
        private final ArenaRecoveryRequest request;
        /**
         * Current step of the state machine; each tick runs exactly one step.
         */
        private Phase phase = Phase.LOAD_SNAPSHOT;
        private ServerLevel level;
        private ArenaChunkSnapshotArchive archive;
        private List<ArenaChunkSnapshotArchive.ChunkEntry> recoveryChunks = List.of();
        private int chunkIndex;
        private ArenaChunkSnapshotArchive.ChunkEntry snapshotChunk;
        private LevelChunk liveChunk;
        private boolean ticketHeld;
        private RecoveryTicketKey ticketKey;
        private int chunkLoadTicks;
        /**
         * Cursor of the next cell to examine in the current chunk; y varies fastest, then z, then
         * x.
         */
        private int x;
        private int y;
        private int z;
        /**
         * Snapshot bounds clamped to the current chunk column, set when the chunk finishes
         * loading.
         */
        private int minX;
        private int maxX;
        private int minZ;
        private int maxZ;
        private int completedChunks;
        private int totalChunks;
        private long completedBlocks;
        private long totalBlocks;
        private long currentChunkExaminedBlocks;
        private long currentChunkTotalBlocks;
        private String failureMessage = "";
        /**
         * Positions whose block entities were removed or reloaded; finalizeChunk sends updates for
         * them to clients and then empties the set.
         */
        private final Set<BlockPos> blockEntitySyncPositions = new LinkedHashSet<>();

        private Task(ArenaConfig arena, ArenaRecoveryRequest request) {
            this.arena = arena;
            this.request = request;
        }

        @Override
        public ArenaRecoveryStatus tick(MatchContext context) {
            try {
                // Thrown inside the try, so a call from another thread also turns the task into
                // FAILED.
                if (!server.isSameThread()) {
                    throw new IllegalStateException("arena recovery must run on the server thread");
                }
                return tickSafely();
            } catch (IOException | RuntimeException exception) {
                // Captured before phase is overwritten, so the log names the step that failed.
                Phase failedPhase = phase;
                // Undoes this chunk's suspension and ticket, so a failed task does not leave
                // tracking off or the chunk held loaded.
                resumeDirtyTracking();
                releaseTicket();
                phase = Phase.FAILED;
                // Falls back to the exception's class name when it has no message.
                failureMessage = exception.getMessage() == null
                        ? exception.getClass().getSimpleName()
                        : exception.getMessage();
                TaovArcade.LOGGER.error("Arena recovery failed for {} during {}", arena.id().value(), failedPhase, exception);
                return ArenaRecoveryStatus.FAILED;
            }
        }

        @Override
        public ArenaRecoveryProgress progress() {
            // Blocks done counts all cells of finished chunks plus the cells examined so far in
            // the current chunk.
            return new ArenaRecoveryProgress(
                    stage(),
                    completedBlocks + currentChunkExaminedBlocks,
                    totalBlocks,
                    completedChunks,
                    totalChunks,
                    snapshotChunk == null ? null : snapshotChunk.pos().x,
                    snapshotChunk == null ? null : snapshotChunk.pos().z,
                    failureMessage
            );
        }

        private ArenaRecoveryStatus tickSafely() throws IOException {
            // COMPLETED and FAILED are terminal: further ticks keep returning the same status
            // without doing any work.
            return switch (phase) {
                case LOAD_SNAPSHOT -> loadSnapshot();
                case NEXT_CHUNK -> nextChunk();
                case WAIT_FOR_CHUNK -> waitForChunk();
                case RESTORE_BLOCKS -> restoreBlocks();
                case FINALIZE_CHUNK -> finalizeChunk();
                case COMPLETED -> ArenaRecoveryStatus.COMPLETED;
                case FAILED -> ArenaRecoveryStatus.FAILED;
            };
        }

        private ArenaRecoveryStatus loadSnapshot() throws IOException {
            level = requireLevel(arena.levelId());
            // Reading or parsing the snapshot can throw, including IOException, which tick turns
            // into FAILED.
            CompoundTag root = store.readAndMigrate(arena);
            archive = ArenaChunkSnapshotArchive.parse(root, arena, level);
            recoveryChunks = recoveryChunks(archive, request);
            totalChunks = recoveryChunks.size();
            totalBlocks = totalBlocks(archive, recoveryChunks);
            phase = Phase.NEXT_CHUNK;
            return ArenaRecoveryStatus.RUNNING;
        }

        private ArenaRecoveryStatus nextChunk() {
            // After the last chunk, or immediately for an empty list, the task completes.
            if (chunkIndex >= recoveryChunks.size()) {
                phase = Phase.COMPLETED;
                return ArenaRecoveryStatus.COMPLETED;
            }
            snapshotChunk = recoveryChunks.get(chunkIndex++);
            ChunkPos pos = snapshotChunk.pos();
            ticketKey = new RecoveryTicketKey(arena.spaceId().value(), pos);
            // A radius-0 region ticket gets this chunk loaded; it is held until finalizeChunk or a
            // failure releases it.
            level.getChunkSource().addRegionTicket(RECOVERY_TICKET, pos, 0, ticketKey);
            ticketHeld = true;
            chunkLoadTicks = 0;
            phase = Phase.WAIT_FOR_CHUNK;
            return ArenaRecoveryStatus.RUNNING;
        }

        private ArenaRecoveryStatus waitForChunk() {
            // The last argument false makes this a poll that never forces a load; the ticket
            // drives loading, and only a fully loaded chunk passes.
            ChunkAccess chunk = level.getChunkSource().getChunk(snapshotChunk.pos().x, snapshotChunk.pos().z, ChunkStatus.FULL, false);
            if (chunk instanceof LevelChunk loaded) {
                liveChunk = loaded;
                ArenaChunkSnapshotBounds bounds = archive.bounds();
                minX = bounds.minXInChunk(snapshotChunk.pos().x);
                maxX = bounds.maxXInChunk(snapshotChunk.pos().x);
                minZ = bounds.minZInChunk(snapshotChunk.pos().z);
                maxZ = bounds.maxZInChunk(snapshotChunk.pos().z);
                x = minX;
                y = bounds.minY();
                z = minZ;
                currentChunkExaminedBlocks = 0;
                // For example, a chunk fully inside bounds with y from 0 to 63 has 16 × 64 × 16 =
                // 16384 cells.
                currentChunkTotalBlocks = blockCount(minX, maxX, bounds.minY(), bounds.maxY(), minZ, maxZ);
                // Existing block entities and ticks in bounds are cleared before any block writes,
                // then tracking is suspended so this task's own writes are not recorded as dirty.
                prepareChunk();
                suspendDirtyTracking();
                phase = Phase.RESTORE_BLOCKS;
                return ArenaRecoveryStatus.RUNNING;
            }
            if (++chunkLoadTicks > CHUNK_LOAD_TIMEOUT_TICKS) {
                throw new IllegalStateException("timed out loading arena chunk " + snapshotChunk.pos());
            }
            return ArenaRecoveryStatus.RUNNING;
        }

        private ArenaRecoveryStatus restoreBlocks() {
            ArenaChunkSnapshotBounds bounds = archive.bounds();
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            int examined = 0;
            // The post-increment counts every cell visited in this call, including the last cell
            // of the chunk.
            while (examined++ < BLOCKS_PER_TICK) {
                mutable.set(x, y, z);
                BlockStatePair pair = statesAt(mutable);
                // States are compared by reference, and only cells that differ are written.
                if (pair.current() != pair.snapshot()) {
                    boolean changed = level.setBlock(mutable, pair.snapshot(), RESTORE_FLAGS);
                    // setBlock reports false both on failure and when nothing changed, so the task
                    // only fails if the live state still differs from the snapshot.
                    if (!changed && liveChunk.getBlockState(mutable) != pair.snapshot()) {
                        throw new IllegalStateException("failed to restore arena block at " + mutable);
                    }
                }
                if (!advanceCursor(bounds.maxY())) {
                    // Set to the full count, so progress shows the whole chunk as examined while
                    // it is finalized.
                    currentChunkExaminedBlocks = currentChunkTotalBlocks;
                    phase = Phase.FINALIZE_CHUNK;
                    return ArenaRecoveryStatus.RUNNING;
                }
                currentChunkExaminedBlocks++;
            }
            return ArenaRecoveryStatus.RUNNING;
        }

        private BlockStatePair statesAt(BlockPos pos) {
            return new BlockStatePair(liveChunk.getBlockState(pos), snapshotChunk.blockState(pos));
        }

        /**
         * Steps y first, then z, then x. For example, at y=maxY and z<maxZ the cursor moves to
         * minY and z+1. It returns false only after x passes maxX.
         */
        private boolean advanceCursor(int maxY) {
            if (++y <= maxY) {
                return true;
            }
            y = archive.bounds().minY();
            if (++z <= maxZ) {
                return true;
            }
            z = minZ;
            return ++x <= maxX;
        }

        private void prepareChunk() {
            clearBlockEntities();
            clearTicks();
        }

        /**
         * Block entities are cleared again because the block writes can create new ones; the
         * snapshot's block entities and ticks then replace whatever is in bounds.
         */
        private ArenaRecoveryStatus finalizeChunk() {
            clearBlockEntities();
            restoreBlockEntities();
            clearTicks();
            restoreTicks();
            // Marks the chunk as changed so the restored state gets saved.
            liveChunk.setUnsaved(true);
            syncBlockEntities();
            resumeDirtyTracking();
            releaseTicket();
            // The chunk's decoded block data is no longer needed once it has been finalized.
            snapshotChunk.releaseDecodedSections();
            liveChunk = null;
            snapshotChunk = null;
            completedChunks++;
            completedBlocks += currentChunkTotalBlocks;
            currentChunkExaminedBlocks = 0;
            currentChunkTotalBlocks = 0;
            phase = Phase.NEXT_CHUNK;
            return ArenaRecoveryStatus.RUNNING;
        }

        private void clearBlockEntities() {
            // Positions are copied first because removing entries while iterating the live set is
            // not allowed.
            List<BlockPos> positions = new ArrayList<>(liveChunk.getBlockEntitiesPos());
            for (BlockPos pos : positions) {
                if (archive.bounds().contains(pos)) {
                    liveChunk.getBlockEntity(pos);
                    blockEntitySyncPositions.add(pos.immutable());
                    liveChunk.removeBlockEntity(pos);
                }
            }
        }

        private void restoreBlockEntities() {
            for (Tag element : snapshotChunk.blockEntities()) {
                if (!(element instanceof CompoundTag tag)) {
                    continue;
                }
                BlockPos pos = BlockEntity.getPosFromTag(tag);
                // Skips snapshot entries outside the bounds or belonging to another chunk.
                if (!archive.bounds().contains(pos) || !new ChunkPos(pos).equals(snapshotChunk.pos())) {
                    continue;
                }
                // Built against the block state already restored at that position.
                BlockEntity blockEntity = BlockEntity.loadStatic(pos, liveChunk.getBlockState(pos), tag, level.registryAccess());
                if (blockEntity != null) {
                    liveChunk.setBlockEntity(blockEntity);
                    blockEntitySyncPositions.add(pos.immutable());
                }
            }
        }

        private void clearTicks() {
            ((LevelChunkTicks<Block>) liveChunk.getBlockTicks()).removeIf(tick -> archive.bounds().contains(tick.pos()));
            ((LevelChunkTicks<Fluid>) liveChunk.getFluidTicks()).removeIf(tick -> archive.bounds().contains(tick.pos()));
        }

        private void restoreTicks() {
            LevelChunkTicks<Block> blockTicks = LevelChunkTicks.load(
                    snapshotChunk.blockTicks(),
                    id -> BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(id)),
                    snapshotChunk.pos()
            );
            LevelChunkTicks<Fluid> fluidTicks = LevelChunkTicks.load(
                    snapshotChunk.fluidTicks(),
                    id -> BuiltInRegistries.FLUID.getOptional(ResourceLocation.tryParse(id)),
                    snapshotChunk.pos()
            );
            long gameTime = level.getGameTime();
            // Unpacking with the current game time schedules the loaded ticks relative to now.
            blockTicks.unpack(gameTime);
            fluidTicks.unpack(gameTime);
            LevelChunkTicks<Block> liveBlockTicks = (LevelChunkTicks<Block>) liveChunk.getBlockTicks();
            LevelChunkTicks<Fluid> liveFluidTicks = (LevelChunkTicks<Fluid>) liveChunk.getFluidTicks();
            // Only ticks inside the bounds are scheduled, matching what clearTicks removed.
            blockTicks.getAll().filter(tick -> archive.bounds().contains(tick.pos())).forEach(liveBlockTicks::schedule);
            fluidTicks.getAll().filter(tick -> archive.bounds().contains(tick.pos())).forEach(liveFluidTicks::schedule);
        }

        private void syncBlockEntities() {
            for (BlockPos pos : blockEntitySyncPositions) {
                BlockState state = liveChunk.getBlockState(pos);
                // The same state is passed as old and new, so only the update for that position
                // goes to clients.
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
            }
            blockEntitySyncPositions.clear();
        }

        private void releaseTicket() {
            // Returns without effect when no ticket is held, so the success and failure paths can
            // both call it.
            if (!ticketHeld || level == null || ticketKey == null) {
                return;
            }
            level.getChunkSource().removeRegionTicket(RECOVERY_TICKET, ticketKey.pos(), 0, ticketKey);
            ticketHeld = false;
            ticketKey = null;
        }

        private ServerLevel requireLevel(String levelId) {
            // An unparsable id and a missing dimension both throw, and the task fails during
            // loading.
            ResourceLocation location = ResourceLocation.tryParse(levelId);
            if (location == null) {
                throw new IllegalArgumentException("invalid arena level id " + levelId);
            }
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, location);
            ServerLevel found = server.getLevel(key);
            if (found == null) {
                throw new IllegalArgumentException("unknown arena level " + levelId);
            }
            return found;
        }

        private ArenaRecoveryStage stage() {
            return switch (phase) {
                case LOAD_SNAPSHOT -> ArenaRecoveryStage.LOADING;
                // NEXT_CHUNK reports FINALIZING because it runs right after a chunk is finalized.
                case NEXT_CHUNK, FINALIZE_CHUNK -> ArenaRecoveryStage.FINALIZING;
                case WAIT_FOR_CHUNK -> ArenaRecoveryStage.WAITING_FOR_CHUNK;
                case RESTORE_BLOCKS -> ArenaRecoveryStage.RESTORING;
                case COMPLETED -> ArenaRecoveryStage.COMPLETED;
                case FAILED -> ArenaRecoveryStage.FAILED;
            };
        }

        private List<ArenaChunkSnapshotArchive.ChunkEntry> recoveryChunks(
                ArenaChunkSnapshotArchive archive,
                ArenaRecoveryRequest request
        ) {
            if (request.scope() == ArenaRecoveryScope.FULL) {
                return archive.chunks();
            }
            Set<ArenaChunkCoordinate> dirty = request.dirtyChunks();
            // An empty dirty set selects no chunks, so the task completes without touching the
            // world.
            if (dirty.isEmpty()) {
                return List.of();
            }
            return archive.chunks().stream()
                    .filter(chunk -> dirty.contains(new ArenaChunkCoordinate(chunk.pos().x, chunk.pos().z)))
                    .toList();
        }

        private long totalBlocks(
                ArenaChunkSnapshotArchive archive,
                List<ArenaChunkSnapshotArchive.ChunkEntry> chunks
        ) {
            long total = 0;
            ArenaChunkSnapshotBounds bounds = archive.bounds();
            for (ArenaChunkSnapshotArchive.ChunkEntry chunk : chunks) {
                total += blockCount(
                        bounds.minXInChunk(chunk.pos().x),
                        bounds.maxXInChunk(chunk.pos().x),
                        bounds.minY(),
                        bounds.maxY(),
                        bounds.minZInChunk(chunk.pos().z),
                        bounds.maxZInChunk(chunk.pos().z)
                );
            }
            return total;
        }

        private long blockCount(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
            // The cast to long before multiplying keeps large volumes from overflowing int.
            return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        }

        private void suspendDirtyTracking() {
            // Adds one suspension for this chunk; resumeDirtyTracking removes it in finalizeChunk
            // or on failure.
            dirtyChunks.suspend(arena.spaceId());
        }

        private void resumeDirtyTracking() {
            dirtyChunks.resume(arena.spaceId());
        }
    }

    private enum Phase {
        LOAD_SNAPSHOT,
        NEXT_CHUNK,
        WAIT_FOR_CHUNK,
        RESTORE_BLOCKS,
        FINALIZE_CHUNK,
        COMPLETED,
        FAILED
    }

    private record BlockStatePair(BlockState current, BlockState snapshot) {
    }

    private record RecoveryTicketKey(String spaceId, ChunkPos pos) {
    }
}
