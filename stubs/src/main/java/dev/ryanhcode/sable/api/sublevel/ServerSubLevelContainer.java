// Stand-in for Sable's ServerSubLevelContainer: allocates and removes server sub-levels (each with its own plot), holds force-load tickets and the level's physics system.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * Nothing ticks the container by itself: whoever drives the level calls {@link #tick()} once per
 * server tick to step the stand-in physics and split broken sub-levels.
 */
public class ServerSubLevelContainer extends SubLevelContainer {
    private static final List<Observer> OBSERVERS = new CopyOnWriteArrayList<>();

    private final ServerLevel level;
    private final RapierPhysicsPipeline pipeline;
    private final SubLevelPhysicsSystem physicsSystem;
    private final SubLevelHoldingChunkMap holdingChunkMap = new SubLevelHoldingChunkMap(this::reload);
    private final Map<UUID, Set<Ticket<?>>> tickets = new HashMap<>();
    private int nextPlotIndex;

    public ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
        this.pipeline = new RapierPhysicsPipeline(level);
        this.physicsSystem = new SubLevelPhysicsSystem(this, pipeline);
    }

    /** Told about every sub-level added or removed in any server container, starting with the live ones. */
    public static void addObserver(Observer observer) {
        synchronized (SubLevelContainer.class) {
            OBSERVERS.add(observer);
            for (ServerSubLevelContainer container : SERVER_CONTAINERS.values()) {
                container.subLevels.values().forEach(subLevel -> observer.onSubLevelAdded((ServerSubLevel) subLevel));
            }
        }
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** A pose without a rotation point turns about the centre of the new plot. */
    public SubLevel allocateNewSubLevel(Pose3d pose) {
        ServerLevelPlot plot = new ServerLevelPlot(level, nextPlotIndex++);
        if (pose.rotationPoint().lengthSquared() == 0.0) {
            BlockPos center = plot.getCenterBlock();
            pose.rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        }
        ServerSubLevel subLevel = new ServerSubLevel(level, UUID.randomUUID(), pose, pipeline.nextRuntimeId(), plot);
        add(subLevel);
        return subLevel;
    }

    private void add(ServerSubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
        pipeline.add(subLevel);
        OBSERVERS.forEach(observer -> observer.onSubLevelAdded(subLevel));
    }

    private void reload(ServerSubLevel subLevel) {
        subLevel.setRemoved(false);
        add(subLevel);
    }

    /** An unloaded sub-level is kept in the holding map; a removed one is gone. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId()) == null) {
            return;
        }
        subLevel.markRemoved();
        if (reason == SubLevelRemovalReason.REMOVED) {
            tickets.remove(subLevel.getUniqueId());
        }
        if (subLevel instanceof ServerSubLevel serverSubLevel) {
            pipeline.remove(serverSubLevel);
            if (reason == SubLevelRemovalReason.UNLOADED) {
                holdingChunkMap.hold(serverSubLevel);
            }
            OBSERVERS.forEach(observer -> observer.onSubLevelRemoved(serverSubLevel, reason));
        }
    }

    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        return subLevels.values().stream().map(ServerSubLevel.class::cast).toList();
    }

    /** The sub-level whose plot holds the storage position, if any. */
    public @Nullable ServerSubLevel getContaining(BlockPos storagePos) {
        for (SubLevel subLevel : subLevels.values()) {
            if (subLevel.getPlot().contains(storagePos)) {
                return (ServerSubLevel) subLevel;
            }
        }
        return null;
    }

    /** True when the ticket was not held yet. */
    public <T> boolean addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T key) {
        return tickets.computeIfAbsent(subLevel.getUniqueId(), id -> new HashSet<>()).add(new Ticket<>(type, key));
    }

    /** True when the ticket was held. */
    public <T> boolean removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T key) {
        Set<Ticket<?>> held = tickets.get(subLevel.getUniqueId());
        return held != null && held.remove(new Ticket<>(type, key));
    }

    public RapierPhysicsPipeline physicsPipeline() {
        return pipeline;
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }

    /**
     * A block of a plot changed: its sub-level takes it in, or, for air, recounts its mass at once
     * and is marked for a split check. Placed blocks are counted by the next tick, so a placer that
     * recounts after placing keeps the rotation point it set.
     */
    public void onBlockChanged(BlockPos pos, BlockState state) {
        ServerSubLevel subLevel = getContaining(pos);
        if (subLevel == null) {
            return;
        }
        if (state.isAir()) {
            subLevel.getHeatMapManager().markDirty();
            updateMass(subLevel);
        } else {
            subLevel.includeBlock(pos);
        }
    }

    /** Recounts the sub-level's mass from its blocks, telling the pipeline when it changed. */
    private void updateMass(ServerSubLevel subLevel) {
        MassTracker mass = subLevel.getMassTracker();
        double before = mass.getMass();
        Vector3dc centre = mass.getCenterOfMass();
        subLevel.updateMergedMassData(1.0F);
        if (before != mass.getMass() || !Objects.equals(centre, mass.getCenterOfMass())) {
            pipeline.onStatsChanged(subLevel);
        }
    }

    /**
     * One server tick: remember last poses, recount each sub-level's mass, step physics, then split
     * sub-levels that lost blocks.
     */
    public void tick() {
        getAllSubLevels().forEach(SubLevel::updateLastPose);
        getAllSubLevels().forEach(this::updateMass);
        physicsSystem.tick();
        for (ServerSubLevel subLevel : getAllSubLevels()) {
            if (subLevel.getHeatMapManager().isDirty()) {
                subLevel.getHeatMapManager().split();
            }
        }
    }

    private record Ticket<T>(SubLevelLoadingTicketType<T> type, T key) {
    }

    public interface Observer {
        void onSubLevelAdded(ServerSubLevel subLevel);

        void onSubLevelRemoved(ServerSubLevel subLevel, SubLevelRemovalReason reason);
    }
}
