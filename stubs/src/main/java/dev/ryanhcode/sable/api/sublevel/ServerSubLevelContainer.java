// Stand-in for Sable's ServerSubLevelContainer: allocates and removes server sub-levels, holds force-load tickets and the level's physics pipeline.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

/**
 * Nothing ticks the container by itself: whoever drives the level calls {@link #tick()} once per
 * server tick to step the stand-in physics.
 */
public class ServerSubLevelContainer extends SubLevelContainer {
    private static final List<Observer> OBSERVERS = new CopyOnWriteArrayList<>();

    private final ServerLevel level;
    private final RapierPhysicsPipeline pipeline;
    private final SubLevelHoldingChunkMap holdingChunkMap = new SubLevelHoldingChunkMap();
    private final Map<UUID, Set<Ticket<?>>> tickets = new HashMap<>();
    private int nextRuntimeId;

    public ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
        this.pipeline = new RapierPhysicsPipeline(level);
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

    public SubLevel allocateNewSubLevel(Pose3d pose) {
        ServerSubLevel subLevel = new ServerSubLevel(level, UUID.randomUUID(), pose, nextRuntimeId++);
        subLevels.put(subLevel.getUniqueId(), subLevel);
        pipeline.add(subLevel);
        OBSERVERS.forEach(observer -> observer.onSubLevelAdded(subLevel));
        return subLevel;
    }

    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId()) == null) {
            return;
        }
        subLevel.markRemoved();
        tickets.remove(subLevel.getUniqueId());
        if (subLevel instanceof ServerSubLevel serverSubLevel) {
            pipeline.remove(serverSubLevel);
            OBSERVERS.forEach(observer -> observer.onSubLevelRemoved(serverSubLevel, reason));
        }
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

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }

    /** One server tick of physics for this level's sub-levels. */
    public void tick() {
        pipeline.tick();
    }

    private record Ticket<T>(SubLevelLoadingTicketType<T> type, T key) {
    }

    public interface Observer {
        void onSubLevelAdded(ServerSubLevel subLevel);

        void onSubLevelRemoved(ServerSubLevel subLevel, SubLevelRemovalReason reason);
    }
}
