/*
 * Keeps, for each player, a set of physics body ids and every tenth game tick sends that player
 * one packet. The packet holds the current world pose of each subscribed body that can be found,
 * plus the ids of those that cannot. setSubscriptions replaces a player's whole set, clear drops
 * it, and tick walks the map and drops players who are no longer on the server's player list. Body
 * lookup tries each server level in turn, so a subscription names only a body UUID and no
 * dimension.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.infrastructure.network.ArcadePackets;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundArcadeBodyPoseSnapshotPayload;
import com.brabefen.taov.arcade.runtime.match.state.BodyTransformSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

public final class BodyPoseSubscriptionService {

    /**
     * Snapshots go out only on ticks that are a multiple of this: ticks 0, 10 and 20 send, while
     * tick 15 returns at once.
     */
    private static final int SNAPSHOT_INTERVAL_TICKS = 10;

    private final MinecraftServer server;
    /**
     * Maps player id to an immutable set of body ids; the insertion-ordered map visits players in
     * the order they were first subscribed, and replacing a set keeps the player's position.
     */
    private final Map<UUID, Set<UUID>> bodyIdsByPlayerId = new LinkedHashMap<>();

    public BodyPoseSubscriptionService(@NotNull MinecraftServer server) {
        this.server = java.util.Objects.requireNonNull(server, "server");
    }

    public void setSubscriptions(@NotNull UUID playerId,
                                 @NotNull Set<UUID> bodyIds) {
        java.util.Objects.requireNonNull(playerId, "playerId");
        java.util.Objects.requireNonNull(bodyIds, "bodyIds");
        // Null ids are dropped here and duplicates collapse, which Set.copyOf below needs because
        // it rejects null elements.
        LinkedHashSet<UUID> normalized = new LinkedHashSet<>();
        for (UUID bodyId : bodyIds) {
            if (bodyId != null) {
                normalized.add(bodyId);
            }
        }
        // An empty request acts like clear, so a stored set is never empty.
        if (normalized.isEmpty()) {
            bodyIdsByPlayerId.remove(playerId);
            return;
        }
        bodyIdsByPlayerId.put(playerId, Set.copyOf(normalized));
    }

    public void clear(@NotNull UUID playerId) {
        bodyIdsByPlayerId.remove(java.util.Objects.requireNonNull(playerId, "playerId"));
    }

    public void tick(int gameTick) {
        if (bodyIdsByPlayerId.isEmpty() || gameTick % SNAPSHOT_INTERVAL_TICKS != 0) {
            return;
        }
        var iterator = bodyIdsByPlayerId.entrySet().iterator();
        while (iterator.hasNext()) {
            var subscription = iterator.next();
            // Players who have left are pruned through the iterator, which avoids a concurrent
            // modification; if they rejoin, they must subscribe again.
            ServerPlayer player = server.getPlayerList().getPlayer(subscription.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }
            ArrayList<ClientboundArcadeBodyPoseSnapshotPayload.Entry> transforms = new ArrayList<>();
            LinkedHashSet<UUID> missingBodyIds = new LinkedHashSet<>();
            for (UUID bodyId : subscription.getValue()) {
                Optional<BodyTransformSnapshot> transform = transform(bodyId);
                if (transform.isPresent()) {
                    transforms.add(new ClientboundArcadeBodyPoseSnapshotPayload.Entry(bodyId, transform.orElseThrow()));
                } else {
                    missingBodyIds.add(bodyId);
                }
            }
            // Because stored sets are non-empty, every body lands in one of the two lists, so a
            // packet is sent for each player still online.
            if (!transforms.isEmpty() || !missingBodyIds.isEmpty()) {
                ArcadePackets.sendBodyPoseSnapshot(
                        player,
                        new ClientboundArcadeBodyPoseSnapshotPayload(transforms, missingBodyIds)
                );
            }
        }
    }

    /**
     * Returns the first level where the body resolves to a non-empty view, with that level's
     * dimension id string, world position and model-to-world transform; if no level has it, the
     * result is empty and the body is reported as missing.
     */
    private Optional<BodyTransformSnapshot> transform(@NotNull UUID bodyUuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Optional<BodyTransformSnapshot> transform = SynaxisPhysics.body(new BodyId(level.dimension(), bodyUuid))
                    .filter(view -> !view.isEmpty())
                    .map(view -> new BodyTransformSnapshot(
                            level.dimension().location().toString(),
                            view.positionWorld(),
                            view.modelToWorld()
                    ));
            if (transform.isPresent()) {
                return transform;
            }
        }
        return Optional.empty();
    }
}
