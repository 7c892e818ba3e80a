/*
 * Caches the latest transform snapshot for each body the client has subscribed to, and reports
 * subscription changes to the server. setSubscriptions normalizes the ids and acts only when the
 * resulting set differs from the current one. In that case it drops cached transforms for bodies
 * no longer subscribed and sends the new set if a connection exists. accept applies snapshot
 * payloads, keeping transforms only for subscribed ids. clear empties both the subscriptions and
 * the cache without notifying the server.
 */
package com.brabefen.taov.arcade.infrastructure.client;

import com.brabefen.taov.arcade.infrastructure.network.ClientboundArcadeBodyPoseSnapshotPayload;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundArcadeBodyPoseSubscriptionPayload;
import com.brabefen.taov.arcade.runtime.match.state.BodyTransformSnapshot;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public final class ArcadeClientBodyPoseCache {
    /**
     * An immutable set that is replaced as a whole; it starts empty, so no transform is cached
     * until the first subscription.
     */
    private static Set<UUID> subscribedBodyIds = Set.of();
    private static final Map<UUID, BodyTransformSnapshot> TRANSFORMS = new LinkedHashMap<>();

    private ArcadeClientBodyPoseCache() {
    }

    public static void setSubscriptions(@NotNull Collection<UUID> bodyIds) {
        // Nulls are dropped and duplicates collapse; for example, [a, null, a, b] becomes {a, b}.
        var normalized = new LinkedHashSet<UUID>();
        for (var bodyId : bodyIds) {
            if (bodyId != null) {
                normalized.add(bodyId);
            }
        }
        // Set equality ignores order, so passing the same ids in a different order changes nothing
        // and sends nothing.
        if (normalized.equals(subscribedBodyIds)) {
            return;
        }
        subscribedBodyIds = Set.copyOf(normalized);
        TRANSFORMS.keySet().removeIf(bodyId -> !subscribedBodyIds.contains(bodyId));
        // Without a connection, the new set is kept locally but not sent, and a later call with
        // the same ids returns early at the equality check.
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new ServerboundArcadeBodyPoseSubscriptionPayload(subscribedBodyIds));
        }
    }

    public static void accept(@NotNull ClientboundArcadeBodyPoseSnapshotPayload payload) {
        Objects.requireNonNull(payload, "payload");
        // Removals run before puts, so an id listed both as missing and with a transform ends up
        // holding the new transform.
        payload.missingBodyIds().forEach(TRANSFORMS::remove);
        for (var entry : payload.transforms()) {
            // Snapshots for bodies outside the current subscription are ignored.
            if (subscribedBodyIds.contains(entry.bodyId())) {
                TRANSFORMS.put(entry.bodyId(), entry.transform());
            }
        }
    }

    public static @NotNull Optional<BodyTransformSnapshot> transform(@NotNull UUID bodyId) {
        return Optional.ofNullable(TRANSFORMS.get(bodyId));
    }

    public static @NotNull Optional<WorldPose> pose(@NotNull UUID bodyId) {
        return transform(bodyId).map(BodyTransformSnapshot::pose);
    }

    public static void clear() {
        subscribedBodyIds = Set.of();
        TRANSFORMS.clear();
    }
}
