/*
 * Per-body registry of leased objects keyed by address, where each publish refreshes a lease's
 * tick and each read first prunes leases older than a caller-given TTL. All methods synchronize on
 * the instance, so concurrent publishers and readers work on one consistent map.
 */
package com.brabefen.taov.core.foundation.runtime.body;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public final class BodyBlockNetwork {

    private final Map<BodyBlockAddress, Lease> leases = new LinkedHashMap<>();

    public synchronized void publish(@NotNull BodyBlockAddress address, @NotNull Object object, long gameTick) {
        Objects.requireNonNull(address, "address");
        Objects.requireNonNull(object, "object");
        // Publishing to an existing address replaces its object and resets its tick, keeping that
        // lease alive.
        leases.put(address, new Lease(object, gameTick));
    }

    public synchronized <T> List<T> activeObjects(@NotNull Class<T> type, long gameTick, long ttlTicks) {
        Objects.requireNonNull(type, "type");
        cleanup(gameTick, ttlTicks);
        // Deterministic order: by kind, then by packed block position.
        return leases.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing((BodyBlockAddress address) -> address.kind()
                        .toString()).thenComparing(address -> address.pos().asLong())))
                .map(Map.Entry::getValue)
                .map(Lease::object)
                .filter(type::isInstance)
                .map(type::cast)
                .toList();
    }

    /**
     * The operation runs while this instance's lock is held, because the synchronized method
     * iterates the returned list itself.
     */
    public synchronized <T> void forEachActiveObject(
            @NotNull Class<T> type,
            long gameTick,
            long ttlTicks,
            @NotNull Consumer<T> operation
    ) {
        Objects.requireNonNull(operation, "operation");
        activeObjects(type, gameTick, ttlTicks).forEach(operation);
    }

    public synchronized void cleanup(long gameTick, long ttlTicks) {
        // A lease survives while its age is at most ttlTicks: seen at tick 100 with a TTL of 60,
        // it is kept through tick 160 and removed at 161. Removal is permanent, so a reader
        // passing a short TTL drops those leases for every later reader too.
        leases.values().removeIf(lease -> gameTick - lease.lastSeenTick > ttlTicks);
    }

    public synchronized void remove(@NotNull BodyBlockAddress address) {
        leases.remove(Objects.requireNonNull(address, "address"));
    }

    public synchronized void clear() {
        leases.clear();
    }

    public synchronized int size(long gameTick, long ttlTicks) {
        cleanup(gameTick, ttlTicks);
        return leases.size();
    }

    private record Lease(Object object, long lastSeenTick) {
        private Lease {
            Objects.requireNonNull(object, "object");
        }
    }
}
