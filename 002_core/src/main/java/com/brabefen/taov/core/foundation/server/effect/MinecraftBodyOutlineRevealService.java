/*
 * Sends outline-reveal packets, for whole sub-level bodies or for single blocks on one, to chosen
 * online players, and keeps those bodies force-loaded while the reveal lasts. Each reveal resolves
 * the level from a trimmed id string and keeps only connected players. It then adds an
 * outline-reveal ticket for each live server sub-level, records an expiry tick keyed by level and
 * body, and sends one payload per recipient. tick releases tickets once their expiry passes, and
 * clear releases all of them. The expiry map is a plain LinkedHashMap shared by all of these
 * methods.
 */
package com.brabefen.taov.core.foundation.server.effect;

import com.brabefen.taov.core.foundation.network.ClientboundBodyBlockOutlineRevealPayload;
import com.brabefen.taov.core.foundation.network.ClientboundBodyOutlineRevealPayload;
import com.brabefen.taov.core.foundation.network.TaovCorePackets;
import com.brabefen.taov.core.foundation.runtime.sable.TaovCoreSableForceLoadTickets;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MinecraftBodyOutlineRevealService {
    private final MinecraftServer server;
    /**
     * Maps each level and body pair to the server tick at which its ticket is released. There is
     * one entry per body even when it is revealed repeatedly.
     */
    private final LinkedHashMap<RetainedBodyKey, Long> retainedBodyExpiresAt = new LinkedHashMap<>();

    public MinecraftBodyOutlineRevealService(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    public BodyOutlineRevealResult reveal(
        String levelId,
        Set<UUID> playerIds,
        Set<UUID> bodyIds,
        int color,
        int ttlTicks
    ) {
        // The trimmed id is reused for the level lookup, the retained key and the payload, so all
        // three agree.
        String normalizedLevelId = levelId == null ? "" : levelId.trim();
        Objects.requireNonNull(playerIds, "playerIds");
        Objects.requireNonNull(bodyIds, "bodyIds");
        // Checked before the level lookup, so an empty set fails even for an unknown level.
        if (bodyIds.isEmpty()) {
            return BodyOutlineRevealResult.failure("no body ids to outline");
        }
        ServerLevel level = level(normalizedLevelId);
        if (level == null) {
            return BodyOutlineRevealResult.failure("unknown level " + normalizedLevelId);
        }
        LinkedHashSet<ServerPlayer> recipients = recipients(playerIds);
        if (recipients.isEmpty()) {
            return BodyOutlineRevealResult.failure("no connected outline recipients");
        }
        // Tickets are taken before sending. Bodies that are not live server sub-levels are skipped
        // silently, yet the payload still lists every requested id.
        retainBodies(level, normalizedLevelId, bodyIds, ttlTicks);
        ClientboundBodyOutlineRevealPayload payload = new ClientboundBodyOutlineRevealPayload(
            normalizedLevelId,
            bodyIds,
            color,
            ttlTicks
        );
        for (ServerPlayer player : recipients) {
            TaovCorePackets.sendBodyOutlineReveal(player, payload);
        }
        // Counts distinct connected players, not requested ids. For example, three player ids with
        // one online gives "sent 1 outline reveal(s)".
        return BodyOutlineRevealResult.success("sent " + recipients.size() + " outline reveal(s)");
    }

    public BodyOutlineRevealResult revealBlock(
        String levelId,
        Set<UUID> playerIds,
        UUID bodyId,
        BlockPos localPos,
        int color,
        int ttlTicks
    ) {
        String normalizedLevelId = levelId == null ? "" : levelId.trim();
        Objects.requireNonNull(playerIds, "playerIds");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(localPos, "localPos");
        ServerLevel level = level(normalizedLevelId);
        if (level == null) {
            return BodyOutlineRevealResult.failure("unknown level " + normalizedLevelId);
        }
        LinkedHashSet<ServerPlayer> recipients = recipients(playerIds);
        if (recipients.isEmpty()) {
            return BodyOutlineRevealResult.failure("no connected outline recipients");
        }
        // No empty check is needed here because exactly one body id is passed.
        retainBodies(level, normalizedLevelId, Set.of(bodyId), ttlTicks);
        ClientboundBodyBlockOutlineRevealPayload payload = new ClientboundBodyBlockOutlineRevealPayload(
            normalizedLevelId,
            bodyId,
            localPos,
            color,
            ttlTicks
        );
        for (ServerPlayer player : recipients) {
            TaovCorePackets.sendBodyBlockOutlineReveal(player, payload);
        }
        return BodyOutlineRevealResult.success("sent " + recipients.size() + " block outline reveal(s)");
    }

    /**
     * Entries whose expiry is at or below gameTick are released and removed. For example, an
     * expiry of 120 is released on tick 120, not 119. Removal goes through the iterator so the map
     * can shrink during the loop.
     */
    public void tick(long gameTick) {
        Iterator<Map.Entry<RetainedBodyKey, Long>> iterator = retainedBodyExpiresAt.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<RetainedBodyKey, Long> entry = iterator.next();
            if (entry.getValue() > gameTick) {
                continue;
            }
            releaseBody(entry.getKey());
            iterator.remove();
        }
    }

    public void clear() {
        // Releases every retained ticket regardless of expiry, then empties the map.
        for (RetainedBodyKey key : List.copyOf(retainedBodyExpiresAt.keySet())) {
            releaseBody(key);
        }
        retainedBodyExpiresAt.clear();
    }

    private LinkedHashSet<ServerPlayer> recipients(Set<UUID> playerIds) {
        LinkedHashSet<ServerPlayer> recipients = new LinkedHashSet<>();
        for (UUID playerId : playerIds) {
            // Offline UUIDs return null and are dropped. The linked set keeps request order and
            // collapses duplicate players.
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                recipients.add(player);
            }
        }
        return recipients;
    }

    private void retainBodies(ServerLevel level, String levelId, Set<UUID> bodyIds, int ttlTicks) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Levels without a Sable container retain nothing, but the caller still sends packets.
        if (container == null) {
            return;
        }
        // The TTL is clamped to at least one tick. For example, at tick 100 a ttl of 0 expires at
        // 101 and a ttl of 40 expires at 140.
        long expiresAt = server.getTickCount() + Math.max(1, ttlTicks);
        for (UUID bodyId : bodyIds) {
            SubLevel subLevel = container.getSubLevel(bodyId);
            if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
                continue;
            }
            TaovCoreSableForceLoadTickets.retainOutlineReveal(container, serverSubLevel);
            RetainedBodyKey key = new RetainedBodyKey(levelId, bodyId);
            // Re-revealing an already retained body can only extend its expiry, because merge
            // keeps the later tick; for example, 140 and 120 stay 140.
            retainedBodyExpiresAt.merge(key, expiresAt, Math::max);
        }
    }

    /**
     * Returns early when the level, container or sub-level is gone or removed. The caller still
     * drops the map entry either way.
     */
    private void releaseBody(RetainedBodyKey key) {
        ServerLevel level = level(key.levelId());
        if (level == null) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        SubLevel subLevel = container.getSubLevel(key.bodyId());
        if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
            return;
        }
        TaovCoreSableForceLoadTickets.releaseOutlineReveal(container, serverSubLevel);
    }

    private ServerLevel level(String levelId) {
        // Malformed ids yield null rather than throwing, which the reveal methods turn into an
        // unknown-level failure.
        ResourceLocation id = ResourceLocation.tryParse(levelId);
        if (id == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /**
     * Normalizes the level id the same way the reveal methods do, so keys built from the same
     * input compare equal; bodyId must be non-null.
     */
    private record RetainedBodyKey(String levelId, UUID bodyId) {
        private RetainedBodyKey {
            levelId = levelId == null ? "" : levelId.trim();
            bodyId = Objects.requireNonNull(bodyId, "bodyId");
        }
    }
}
