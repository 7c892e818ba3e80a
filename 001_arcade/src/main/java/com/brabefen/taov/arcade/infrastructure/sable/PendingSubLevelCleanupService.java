/*
 * Removes Sable sub-levels on request, and retries each tick until the body is gone or the request
 * times out. A request looks the body up in SableServerBodyTopologyIndex, adds a region chunk
 * ticket at the body's last known chunk, and queues one entry per body. On each tick, the service
 * marks that chunk in the holding chunk map when it is loaded enough, then tries the cleanup. A
 * loaded body may be disassembled into world blocks, then is emptied and removed, and the index
 * records it as absent. The ticket is released whenever an entry leaves the queue.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import com.brabefen.taov.arcade.TaovArcade;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public final class PendingSubLevelCleanupService {

    /**
     * Tickets of this type are ordered by body id text and then by packed chunk coordinate, so two
     * bodies waiting in the same chunk hold separate tickets.
     */
    private static final TicketType<CleanupTicketKey> CLEANUP_TICKET = TicketType.create(
            "taov_arcade_sublevel_cleanup",
            Comparator.comparing((CleanupTicketKey key) -> key.bodyId().toString())
                    .thenComparingLong(key -> key.chunk().toLong())
    );
    /**
     * The same distance and key are passed to both addRegionTicket and removeRegionTicket, so the
     * removal matches the ticket that was added.
     */
    private static final int TICKET_DISTANCE = 1;
    /**
     * 400 ticks: an entry created at tick 1000 is still tried at 1400 and is dropped at 1401
     * without being marked absent.
     */
    private static final long TIMEOUT_TICKS = 20L * 20L;

    private final MinecraftServer server;
    private final SableServerBodyTopologyIndex bodyTopology;
    /**
     * Holds one entry per body id, and a new request replaces the old one. Insertion order is the
     * order in which tick processes entries.
     */
    private final LinkedHashMap<UUID, PendingCleanup> pendingCleanups = new LinkedHashMap<>();

    public PendingSubLevelCleanupService(MinecraftServer server, SableServerBodyTopologyIndex bodyTopology) {
        this.server = Objects.requireNonNull(server, "server");
        this.bodyTopology = Objects.requireNonNull(bodyTopology, "bodyTopology");
    }

    /**
     * A body the index already records as deleted counts as handled and returns true. A body the
     * index does not know returns false, and nothing is queued.
     */
    public boolean requestCleanup(UUID bodyId, SubLevelCleanupAction action, long gameTick) {
        Objects.requireNonNull(bodyId, "bodyId");
        if (bodyTopology.isDeleted(bodyId)) {
            return true;
        }
        Optional<SableServerBodyTopologyIndex.KnownBody> record = bodyTopology.findKnown(bodyId);
        return record.filter(tracked -> requestCleanup(tracked, action, gameTick)).isPresent();
    }

    /**
     * Queues the body without checking the deleted flag, and returns true even when schedule skips
     * the body because its level is not loaded.
     */
    public boolean requestCleanup(SableServerBodyTopologyIndex.KnownBody tracked, SubLevelCleanupAction action, long gameTick) {
        Objects.requireNonNull(tracked, "tracked");
        Objects.requireNonNull(action, "action");
        schedule(tracked, action, gameTick);
        return true;
    }

    /**
     * Entries stay queued until their level disappears, they time out, or tryCleanup reports DONE.
     * Each exit removes the entry from the queue before releasing its chunk ticket.
     */
    public void tick(long gameTick) {
        if (pendingCleanups.isEmpty()) {
            return;
        }
        Iterator<PendingCleanup> iterator = pendingCleanups.values().iterator();
        while (iterator.hasNext()) {
            PendingCleanup pending = iterator.next();
            ServerLevel level = server.getLevel(pending.level());
            // A missing level passes null to releaseTicket, which then has nothing to remove.
            if (level == null || gameTick - pending.createdGameTime() > TIMEOUT_TICKS) {
                iterator.remove();
                releaseTicket(level, pending);
                continue;
            }

            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            // With no container yet, the entry stays and is retried on the next tick, still
            // subject to the timeout.
            if (container == null) {
                continue;
            }

            // Runs before the lookup so that the holding chunk map has the chunk's current status
            // when tryCleanup asks it for the body.
            primeHoldingChunk(level, container, pending.chunk());

            CleanupAttempt attempt = tryCleanup(pending.bodyId(), pending.level(), pending.action(), gameTick);
            if (attempt == CleanupAttempt.PENDING) {
                continue;
            }
            iterator.remove();
            releaseTicket(level, pending);
        }
    }

    /**
     * Bodies in an unloaded level are not queued. Any earlier entry for the same body is removed
     * and its ticket released first, so this service holds at most one ticket per body.
     */
    private void schedule(SableServerBodyTopologyIndex.KnownBody tracked, SubLevelCleanupAction action, long gameTick) {
        ServerLevel level = server.getLevel(tracked.level());
        if (level == null) {
            return;
        }

        PendingCleanup previous = pendingCleanups.remove(tracked.bodyId());
        if (previous != null) {
            releaseTicket(server.getLevel(previous.level()), previous);
        }

        CleanupTicketKey ticketKey = new CleanupTicketKey(tracked.bodyId(), tracked.lastKnownChunk());
        // Keeps chunks around the body's last known chunk loaded while the cleanup waits. The key
        // is stored in the entry so that the release can use the same one.
        level.getChunkSource().addRegionTicket(CLEANUP_TICKET, tracked.lastKnownChunk(), TICKET_DISTANCE, ticketKey);
        pendingCleanups.put(
                tracked.bodyId(),
                new PendingCleanup(tracked.bodyId(), tracked.level(), tracked.lastKnownChunk(), action, gameTick, ticketKey)
        );
    }

    /**
     * Returns DONE when there is nothing left to wait for, and PENDING to retry on a later tick. A
     * live loaded sub-level is cleaned up directly. Otherwise the body counts as gone once the
     * holding chunk map no longer holds it. Both paths mark the body absent in the topology index
     * at gameTick.
     */
    private CleanupAttempt tryCleanup(UUID bodyId, ResourceKey<Level> levelKey, SubLevelCleanupAction action, long gameTick) {
        ServerLevel level = server.getLevel(levelKey);
        if (level == null) {
            return CleanupAttempt.DONE;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return CleanupAttempt.PENDING;
        }

        SubLevel subLevel = container.getSubLevel(bodyId);
        if (subLevel instanceof ServerSubLevel serverSubLevel && !serverSubLevel.isRemoved()) {
            try {
                cleanupLoaded(level, container, serverSubLevel, action);
                bodyTopology.markAbsent(bodyId, gameTick);
                return CleanupAttempt.DONE;
            } catch (RuntimeException exception) {
                TaovArcade.LOGGER.warn("Failed to clean loaded sub-level {}", bodyId, exception);
                return CleanupAttempt.PENDING;
            }
        }

        // The body is neither a live loaded sub-level nor held by the holding chunk map, so
        // nothing remains to remove.
        if (container.getHoldingChunkMap().getHoldingSubLevel(bodyId) == null) {
            bodyTopology.markAbsent(bodyId, gameTick);
            return CleanupAttempt.DONE;
        }

        // The body is held but is not a live loaded sub-level, so the cleanup is tried again next
        // tick.
        return CleanupAttempt.PENDING;
    }

    private static void cleanupLoaded(
            ServerLevel level,
            ServerSubLevelContainer container,
            ServerSubLevel subLevel,
            SubLevelCleanupAction action
    ) {
        // Disassembly has to run before destroyAllBlocks, because it reads the plot's blocks from
        // the level in order to copy them into the world.
        if (action == SubLevelCleanupAction.DISASSEMBLE) {
            disassembleLoaded(level, subLevel);
        }
        subLevel.getPlot().destroyAllBlocks();
        container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
    }

    /**
     * Copies each non-air block of the plot into the world, at the position its centre maps to
     * under the sub-level's logical pose. An empty or zero-volume box copies nothing.
     */
    private static void disassembleLoaded(ServerLevel level, ServerSubLevel subLevel) {
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        if (bounds == BoundingBox3i.EMPTY || bounds.volume() <= 0) {
            return;
        }
        // The box is inclusive at both ends and is given in the plot's storage coordinates, which
        // is where level.getBlockState reads the sub-level's blocks.
        for (BlockPos storagePos : BlockPos.betweenClosed(
                bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ()
        )) {
            BlockState state = level.getBlockState(storagePos);
            if (state.isAir()) {
                continue;
            }
            // Example: storage block (10, 64, 10) has centre (10.5, 64.5, 10.5). A pose that
            // shifts it by (-3.2, 0, 0) gives (7.3, 64.5, 10.5), which BlockPos.containing floors
            // to (7, 64, 10).
            Vector3d worldCenter = subLevel.logicalPose().transformPosition(
                    new Vector3d(
                            storagePos.getX() + 0.5D,
                            storagePos.getY() + 0.5D,
                            storagePos.getZ() + 0.5D
                    )
            );
            BlockPos target = BlockPos.containing(worldCenter.x, worldCenter.y, worldCenter.z);
            // Only loaded air targets are filled, so existing world blocks are not overwritten.
            // Flag 3 asks for both neighbour updates and client sync.
            if (level.isLoaded(target) && level.getBlockState(target).isAir()) {
                level.setBlock(target, state, 3);
            }
        }
    }

    /**
     * Reports the chunk to the holding chunk map as loaded, but only when the chunk is already in
     * memory and Sable's physics ticket manager says it is loaded enough. Otherwise it does
     * nothing, and the next tick checks again.
     */
    private static void primeHoldingChunk(ServerLevel level, ServerSubLevelContainer container, ChunkPos chunk) {
        if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) {
            return;
        }
        if (!PhysicsChunkTicketManager.isChunkLoadedEnough(level, chunk.x, chunk.z)) {
            return;
        }
        container.getHoldingChunkMap().updateChunkStatus(chunk, true);
    }

    /**
     * A null level means the dimension is gone, so there is no chunk source to remove the ticket
     * from.
     */
    private static void releaseTicket(ServerLevel level, PendingCleanup pending) {
        if (level == null) {
            return;
        }
        level.getChunkSource().removeRegionTicket(CLEANUP_TICKET, pending.chunk(), TICKET_DISTANCE, pending.ticketKey());
    }

    /**
     * DONE removes the entry from the queue, and PENDING keeps it for the next tick.
     */
    private enum CleanupAttempt {
        DONE,
        PENDING
    }

    /**
     * createdGameTime is the tick at which the request was scheduled, and it drives the timeout.
     * The chunk and ticketKey fields are what releaseTicket needs to undo the ticket.
     */
    private record PendingCleanup(
            UUID bodyId,
            ResourceKey<Level> level,
            ChunkPos chunk,
            SubLevelCleanupAction action,
            long createdGameTime,
            CleanupTicketKey ticketKey
    ) {
    }

    /**
     * Makes each body's ticket distinct. Both parts must be non-null, because the ticket
     * comparator reads both.
     */
    private record CleanupTicketKey(
            UUID bodyId,
            ChunkPos chunk
    ) {
        private CleanupTicketKey {
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(chunk, "chunk");
        }
    }
}
