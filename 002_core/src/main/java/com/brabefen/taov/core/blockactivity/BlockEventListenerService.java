/*
 * Tracks, per server, the block entities that listen for block activity events, and forwards each
 * posted event to those whose subscriptions match. A block entity keeps its lease alive by calling
 * heartbeat, and withdraw removes it. tick prunes leases whose owner is removed, has no level, or
 * was not renewed within LEASE_TTL_TICKS, and stop discards all of a server's state. register must
 * run before onActivity receives anything from the bus. Every entry point checks that it is on the
 * server thread, because the maps are plain IdentityHashMaps with no locking.
 */
package com.brabefen.taov.core.blockactivity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;

public final class BlockEventListenerService {

    /**
     * Two seconds at 20 ticks per second. A lease last renewed at tick 100 survives a prune at
     * tick 140 (140 - 100 = 40) and is dropped at tick 141, because the check is strictly greater
     * than.
     */
    public static final int LEASE_TTL_TICKS = 20 * 2;

    /**
     * Keyed by identity, so each server instance gets its own state. An entry is created by the
     * first heartbeat and removed only by stop.
     */
    private static final IdentityHashMap<MinecraftServer, RuntimeState> RUNTIMES = new IdentityHashMap<>();

    /**
     * Guards against adding onActivity to the bus twice, which would deliver every event twice.
     */
    private static boolean registered;

    private BlockEventListenerService() {}

    public static void register() {
        if(registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(BlockEventListenerService::onActivity);
    }

    /**
     * Silently ignores an owner that is not a listener, is not in a server level, or is already
     * removed. Otherwise it snapshots the subscription set with Set.copyOf, so later changes made
     * by the listener do not alter the lease, and stamps the lease with the server's current tick.
     */
    public static void heartbeat(@NotNull BlockEntity owner) {
        if(!(owner instanceof BlockActivityListener listener)
                || !(owner.getLevel() instanceof ServerLevel level)
                || owner.isRemoved()) {
            return;
        }
        MinecraftServer server = level.getServer();
        requireServerThread(server);
        runtime(server).heartbeat(
                owner,
                listener,
                Set.copyOf(listener.activityEventTypes()),
                server.getTickCount()
        );
    }

    /**
     * Unlike heartbeat, this does not check whether the owner is a listener. It never creates a
     * runtime, so a withdraw on a server with no runtime does nothing.
     */
    public static void withdraw(@NotNull BlockEntity owner) {
        if(!(owner.getLevel() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.getServer();
        requireServerThread(server);
        RuntimeState runtime = RUNTIMES.get(server);
        if(runtime != null) {
            runtime.withdraw(owner);
        }
    }

    /**
     * prune compares tick against the getTickCount values stored by heartbeat, so callers must
     * pass a tick on the same clock.
     */
    public static void tick(@NotNull MinecraftServer server, long tick) {
        requireServerThread(server);
        RuntimeState runtime = RUNTIMES.get(server);
        if(runtime != null) {
            runtime.prune(tick);
        }
    }

    public static void stop(@NotNull MinecraftServer server) {
        requireServerThread(server);
        RUNTIMES.remove(server);
    }

    /**
     * Events for a server with no runtime, either because no heartbeat has happened yet or because
     * stop was called, are dropped.
     */
    private static void onActivity(@NotNull BlockActivityEvent event) {
        MinecraftServer server = event.server();
        requireServerThread(server);
        RuntimeState runtime = RUNTIMES.get(server);
        if(runtime != null) {
            runtime.dispatch(event);
        }
    }

    private static @NotNull RuntimeState runtime(@NotNull MinecraftServer server) {
        return RUNTIMES.computeIfAbsent(server, ignored -> new RuntimeState());
    }

    /**
     * Throws IllegalStateException off the server thread instead of letting the unsynchronised
     * maps be touched concurrently.
     */
    private static void requireServerThread(@NotNull MinecraftServer server) {
        if(!server.isSameThread()) {
            throw new IllegalStateException("Block activity events must run on the server thread");
        }
    }

    /**
     * Matches when any subscribed type is the event's class or one of its supertypes. Subscribing
     * to BlockActivityEvent itself therefore receives every event, while subscribing to a subclass
     * receives only that subclass and its own subclasses.
     */
    static boolean accepts(
            @NotNull Set<Class<? extends BlockActivityEvent>> subscriptions,
            @NotNull Class<? extends BlockActivityEvent> eventType
    ) {
        return subscriptions.stream().anyMatch(type -> type.isAssignableFrom(eventType));
    }

    private static final class RuntimeState {
        /**
         * Holds at most one lease per owner. heartbeat also keeps at most one lease per level and
         * block position.
         */
        private final IdentityHashMap<BlockEntity, ListenerLease> leases = new IdentityHashMap<>();

        private void heartbeat(
                BlockEntity owner,
                BlockActivityListener listener,
                Set<Class<? extends BlockActivityEvent>> subscriptions,
                long tick
        ) {
            // Drop leases of other block entities that occupied the same position
            leases.values().removeIf(lease -> lease.owner() != owner && lease.owner().getLevel() == owner.getLevel()
                    && lease.owner().getBlockPos().equals(owner.getBlockPos()));
            // Replaces any earlier lease of the same owner with a fresh record carrying the new
            // tick.
            leases.put(owner, new ListenerLease(owner, listener, subscriptions, tick));
        }

        private void withdraw(BlockEntity owner) {
            leases.remove(owner);
        }

        /**
         * A null level means the block entity is no longer attached to any level, so its lease is
         * dropped even if it is still fresh.
         */
        private void prune(long tick) {
            leases.values().removeIf(lease -> lease.owner().isRemoved()
                    || lease.owner().getLevel() == null
                    || tick - lease.lastSeenTick() > LEASE_TTL_TICKS);
        }

        private void dispatch(BlockActivityEvent event) {
            // Iterates over a copy because a listener may call heartbeat or withdraw while the
            // event is being dispatched, which would otherwise modify the map during iteration. A
            // lease added during dispatch is not in the copy, so it misses this event.
            List<ListenerLease> snapshot = new ArrayList<>(leases.values());
            for(ListenerLease lease : snapshot) {
                // Skip leases withdrawn or replaced by an earlier listener in this dispatch
                if(leases.get(lease.owner()) == lease && accepts(lease.subscriptions(), event.getClass().asSubclass(BlockActivityEvent.class))) {
                    lease.listener().onBlockActivity(event);
                }
            }
        }
    }

    /**
     * Immutable. lastSeenTick is the server tick of the most recent heartbeat, and each heartbeat
     * creates a new record.
     */
    private record ListenerLease(
            BlockEntity owner,
            BlockActivityListener listener,
            Set<Class<? extends BlockActivityEvent>> subscriptions,
            long lastSeenTick
    ) {}
}
