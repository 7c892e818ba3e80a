/*
 * Server-side entry point that stores a BodyBlockNetwork as an attachment on each physics body and
 * exposes publish, query, cleanup and remove by body id. Publishing creates the attachment on
 * demand, while reads and cleanup only look it up, so a body nobody has published to yields an
 * empty list. Calls for ground bodies, or with a level whose dimension differs from the body's,
 * are ignored.
 */
package com.brabefen.taov.core.foundation.runtime.body;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentAccess;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;
import com.brabefen.synaxis.foundation.physics.sable.attachment.SableAttachmentBindings;
import com.brabefen.taov.core.TaovCore;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

public final class BodyBlockNetworkService {

    /**
     * Default lease lifetime in game ticks, about three seconds at the standard rate of 20 ticks
     * per second.
     */
    public static final long DEFAULT_TTL_TICKS = 60L;
    /**
     * The factory supplies an empty network whenever getOrCreate finds none for a body.
     */
    private static final BodyAttachmentType<BodyBlockNetwork> TYPE =
            BodyAttachmentType.builder(TaovCore.id("body_block_network"), BodyBlockNetwork.class)
                    .transientLifetime()
                    .factory(BodyBlockNetwork::new)
                    .build();

    private static boolean registered;

    private BodyBlockNetworkService() {
    }

    /**
     * Repeat calls return at the flag without binding the type again, and synchronization stops
     * two concurrent callers from both passing the check.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        SableAttachmentBindings.transientType(TYPE);
        registered = true;
    }

    public static void publish(
            @NotNull ServerLevel level,
            @NotNull BodyId bodyId,
            @NotNull BodyBlockAddress address,
            @NotNull Object object
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(address, "address");
        Objects.requireNonNull(object, "object");
        // Both checks make publish a silent no-op instead of an error.
        if (!sameDimension(level, bodyId) || bodyId.isGround()) {
            return;
        }
        attachment(bodyId, true).ifPresent(network -> network.publish(address, object, level.getGameTime()));
    }

    public static <T> @NotNull java.util.List<T> activeObjects(
            @NotNull ServerLevel level,
            @NotNull BodyId bodyId,
            @NotNull Class<T> type
    ) {
        return activeObjects(level, bodyId, type, DEFAULT_TTL_TICKS);
    }

    public static <T> @NotNull java.util.List<T> activeObjects(
            @NotNull ServerLevel level,
            @NotNull BodyId bodyId,
            @NotNull Class<T> type,
            long ttlTicks
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(type, "type");
        if (!sameDimension(level, bodyId) || bodyId.isGround()) {
            return java.util.List.of();
        }
        // Negative TTLs are clamped to 0, which keeps only leases published on the current tick;
        // at tick 200 a lease seen at 200 stays and one seen at 199 is dropped.
        return attachment(bodyId, false)
                .map(network -> network.activeObjects(type, level.getGameTime(), Math.max(0L, ttlTicks)))
                .orElseGet(java.util.List::of);
    }

    public static <T> void forEachActiveObject(
            @NotNull ServerLevel level,
            @NotNull BodyId bodyId,
            @NotNull Class<T> type,
            @NotNull Consumer<T> operation
    ) {
        Objects.requireNonNull(operation, "operation");
        activeObjects(level, bodyId, type).forEach(operation);
    }

    /**
     * Prunes with DEFAULT_TTL_TICKS regardless of the TTL that readers pass.
     */
    public static void cleanup(@NotNull ServerLevel level, @NotNull BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        if (!sameDimension(level, bodyId) || bodyId.isGround()) {
            return;
        }
        attachment(bodyId, false).ifPresent(network -> network.cleanup(level.getGameTime(), DEFAULT_TTL_TICKS));
    }

    /**
     * This takes no level, so no dimension or ground check is made; it acts only when the body
     * already has a network.
     */
    public static void remove(@NotNull BodyId bodyId, @NotNull BodyBlockAddress address) {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(address, "address");
        attachment(bodyId, false).ifPresent(network -> network.remove(address));
    }

    /**
     * Returns empty when the attachment access does not support this type, so every caller falls
     * back to a no-op or an empty result. The create flag picks getOrCreate for writers and a
     * plain lookup for readers.
     */
    private static Optional<BodyBlockNetwork> attachment(@NotNull BodyId bodyId, boolean create) {
        BodyAttachmentAccess access = SynaxisPhysics.attachments();
        if (!access.supports(TYPE)) {
            return Optional.empty();
        }
        return create ? access.getOrCreate(bodyId, TYPE) : access.get(bodyId, TYPE);
    }

    private static boolean sameDimension(@NotNull ServerLevel level, @NotNull BodyId bodyId) {
        return level.dimension().equals(bodyId.dimension());
    }
}
