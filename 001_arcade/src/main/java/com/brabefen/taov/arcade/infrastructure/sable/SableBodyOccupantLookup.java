/*
 * Maps online players to the Sable body they are tracking or riding, and answers per-body occupant
 * queries for the match runtime. Each call reuses one cached scan while the game tick and level id
 * stay the same, so querying many bodies in one tick costs a single pass over the player list.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import com.brabefen.taov.arcade.runtime.match.port.BodyOccupantLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyOccupantRequest;
import com.brabefen.taov.arcade.runtime.match.port.BodyOccupants;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SableBodyOccupantLookup implements BodyOccupantLookup {
    private final MinecraftServer server;
    /**
     * Starting values that mark the cache as empty before any scan has run.
     */
    private long cachedTick = Long.MIN_VALUE;
    private String cachedLevelId = "";
    private Map<UUID, Set<UUID>> cachedOccupants = Map.of();

    public SableBodyOccupantLookup(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    @Override
    public synchronized BodyOccupants occupants(BodyOccupantRequest request) {
        Objects.requireNonNull(request, "request");
        if (cachedTick != request.gameTick() || !cachedLevelId.equals(request.levelId())) {
            cachedTick = request.gameTick();
            cachedLevelId = request.levelId();
            cachedOccupants = scanOccupants(request.levelId());
        }
        return new BodyOccupants(cachedOccupants.getOrDefault(request.bodyId(), Set.of()));
    }

    private Map<UUID, Set<UUID>> scanOccupants(String levelId) {
        LinkedHashMap<UUID, LinkedHashSet<UUID>> occupants = new LinkedHashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A blank level id keeps players from every dimension. Otherwise the text of the
            // dimension's resource location must match exactly.
            if (!levelId.isBlank() && !player.level().dimension().location().toString().equals(levelId)) {
                continue;
            }
            SubLevel subLevel = Sable.HELPER.getTrackingOrVehicleSubLevel(player);
            if (subLevel == null || subLevel.isRemoved() || subLevel.getUniqueId() == null) {
                continue;
            }
            occupants.computeIfAbsent(subLevel.getUniqueId(), ignored -> new LinkedHashSet<>())
                    .add(player.getUUID());
        }
        // The sets and the map are returned as immutable copies, so callers cannot change the
        // cached scan.
        LinkedHashMap<UUID, Set<UUID>> immutable = new LinkedHashMap<>();
        occupants.forEach((bodyId, playerIds) -> immutable.put(bodyId, Set.copyOf(playerIds)));
        return Map.copyOf(immutable);
    }
}
