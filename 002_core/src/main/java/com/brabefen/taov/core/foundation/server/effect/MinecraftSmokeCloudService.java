/*
 * Keeps the server's list of spherical smoke clouds and decides which online players should be
 * sent each one, sending add and remove packets as clouds spawn and expire and as players move.
 * Each cloud is stored in a map by id and also in a per-dimension chunk index keyed by the chunk
 * that holds its center. Each player has a tracking state that holds the chunk box scanned around
 * them and the set of cloud ids already sent to them. A player gets a cloud when they are in the
 * same dimension and within the cloud's radius plus tracking range of its center. tick must run
 * each server tick: it drops expired clouds, then recomputes the shared chunk radius if needed,
 * then updates every online player.
 */
package com.brabefen.taov.core.foundation.server.effect;

import com.brabefen.taov.core.foundation.network.ClientboundSmokeCloudAddPayload;
import com.brabefen.taov.core.foundation.network.ClientboundSmokeCloudRemovePayload;
import com.brabefen.taov.core.foundation.network.TaovCorePackets;
import com.brabefen.taov.core.foundation.runtime.effect.SmokeCloudKind;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MinecraftSmokeCloudService {
    public static final double DEFAULT_RADIUS = 12.0D;
    public static final int DEFAULT_DURATION_TICKS = 400;
    public static final int DEFAULT_TRACKING_RANGE = 256;
    public static final int DEFAULT_COLOR = 0xFF7A7A72;
    public static final float DEFAULT_OPACITY = 0.98F;
    /**
     * Lifetime of the NEGATIVE_SMOKE cloud that clearSmokeByExplosion spawns.
     */
    public static final int EXPLOSION_CLEAR_DURATION_TICKS = 80;
    /**
     * sendAdd splits additions into payloads of at most this many entries; for example, 300 clouds
     * go out as 128, 128 and 44.
     */
    private static final int ADD_PACKET_BATCH_SIZE = 128;

    private final MinecraftServer server;
    private final Map<UUID, SmokeCloud> clouds = new HashMap<>();
    /**
     * Maps dimension to packed chunk position (ChunkPos.asLong) to the ids of clouds whose center
     * lies in that chunk. Only the center chunk is indexed, so a large cloud is found only by a
     * scan whose box includes its center chunk. removeFromIndex drops empty buckets and empty
     * dimensions.
     */
    private final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<LinkedHashSet<UUID>>> cloudsByChunk = new HashMap<>();
    /**
     * Per-player state keyed by player UUID. ensureState creates it on first use, and tick prunes
     * entries for players who are no longer online.
     */
    private final Map<UUID, PlayerTrackingState> players = new HashMap<>();
    /**
     * Largest trackingChunkRadius among live clouds. Every player box uses this radius, so the box
     * reaches the center chunk of any cloud within a player's tracking distance.
     */
    private int globalTrackingChunkRadius;
    /**
     * Set by spawn and by any expiry. refreshTrackingRadiusIfNeeded only rescans the clouds when
     * this flag is set.
     */
    private boolean trackingRadiusDirty;

    public MinecraftSmokeCloudService(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    /**
     * Same as the full overload, with the kind fixed to SMOKE.
     */
    public SmokeCloud spawn(
            ServerLevel level,
            Vec3 center,
            double radius,
            int durationTicks,
            int trackingRange,
            int color,
            float opacity
    ) {
        return spawn(level, center, radius, durationTicks, trackingRange, color, opacity, SmokeCloudKind.SMOKE);
    }

    /**
     * Clamps the inputs, stores and indexes the cloud, then sends it at once to every online
     * player who qualifies, so they do not wait for the next tick. The shared chunk radius is only
     * marked dirty here and is recomputed on the next tick.
     */
    public SmokeCloud spawn(
            ServerLevel level,
            Vec3 center,
            double radius,
            int durationTicks,
            int trackingRange,
            int color,
            float opacity,
            SmokeCloudKind kind
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(center, "center");
        long now = server.getTickCount();
        UUID id = UUID.randomUUID();
        // Radius is raised to at least 0.25, duration to at least one tick, and a negative
        // tracking range becomes 0; for example, radius 0 becomes 0.25.
        double safeRadius = Math.max(0.25D, radius);
        int safeDuration = Math.max(1, durationTicks);
        int safeTrackingRange = Math.max(0, trackingRange);
        // Flooring and then shifting right by 4 gives the chunk coordinate, including for
        // negatives: x = -0.5 floors to -1, and -1 >> 4 is -1; x = 31.2 gives 31 >> 4 = 1.
        int centerChunkX = Mth.floor(center.x) >> 4;
        int centerChunkZ = Mth.floor(center.z) >> 4;
        ResourceKey<Level> levelKey = level.dimension();
        // expiresTick is now + duration; for example, now 1000 with duration 400 gives 1400, and
        // removeExpired drops the cloud on the first tick at or after 1400.
        SmokeCloud cloud = new SmokeCloud(
                id,
                kind,
                levelKey,
                levelKey.location().toString(),
                center.x,
                center.y,
                center.z,
                safeRadius,
                safeDuration,
                now,
                now + safeDuration,
                safeTrackingRange,
                color,
                Mth.clamp(opacity, 0.0F, 1.0F),
                centerChunkX,
                centerChunkZ
        );
        this.clouds.put(id, cloud);
        this.addToIndex(cloud);
        // The new cloud may need a wider chunk radius. Once the radius changes, updatePlayer sees
        // it differs from each state's saved radius and runs fullRefresh.
        this.trackingRadiusDirty = true;
        for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
            PlayerTrackingState state = this.ensureState(player);
            // Players sent the cloud here are marked as tracked, so the box scan in updatePlayer
            // does not send it to them again.
            if (!state.trackedCloudIds.contains(id) && this.shouldTrack(player, cloud)) {
                state.trackedCloudIds.add(id);
                this.sendAdd(player, List.of(cloud));
            }
        }
        return cloud;
    }

    /**
     * Returns false, without spawning, for a non-finite or non-positive radius, or when no live
     * SMOKE cloud in the same dimension overlaps the blast sphere. Otherwise it spawns a
     * NEGATIVE_SMOKE cloud of the blast radius, at full opacity, for 80 ticks, and returns true.
     */
    public boolean clearSmokeByExplosion(ServerLevel level, Vec3 center, double radius) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(center, "center");
        if (!Double.isFinite(radius) || radius <= 0.0D) {
            return false;
        }
        if (!this.hasIntersectingSmoke(level, center, radius)) {
            return false;
        }
        this.spawn(level, center, radius, EXPLOSION_CLEAR_DURATION_TICKS, DEFAULT_TRACKING_RANGE,
                DEFAULT_COLOR, 1.0F, SmokeCloudKind.NEGATIVE_SMOKE);
        return true;
    }

    /**
     * Expiry runs first so removed clouds are not checked again. The radius is refreshed before
     * players are updated so their boxes use the current value.
     */
    public void tick(long gameTick) {
        this.removeExpired(gameTick);
        this.refreshTrackingRadiusIfNeeded();
        LinkedHashSet<UUID> connected = new LinkedHashSet<>();
        for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
            connected.add(player.getUUID());
            this.updatePlayer(player);
        }
        // Drops state for players who are not online, without sending them anything.
        this.players.keySet().removeIf(playerId -> !connected.contains(playerId));
    }

    /**
     * Drops the player's state and, if that player is still online, sends one remove payload with
     * clearAll set and no ids. A player with no state gets nothing.
     */
    public void close(UUID playerId) {
        PlayerTrackingState state = this.players.remove(playerId);
        if (state == null) {
            return;
        }
        ServerPlayer player = this.server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            TaovCorePackets.sendSmokeCloudRemove(player, new ClientboundSmokeCloudRemovePayload(true, Set.of()));
        }
    }

    /**
     * Creates the state on first use from the player's current dimension and chunk, the current
     * shared radius, and an empty tracked set.
     */
    private PlayerTrackingState ensureState(ServerPlayer player) {
        return this.players.computeIfAbsent(player.getUUID(), ignored -> {
            int chunkX = player.chunkPosition().x;
            int chunkZ = player.chunkPosition().z;
            return new PlayerTrackingState(
                    player.level().dimension(),
                    chunkX,
                    chunkZ,
                    this.globalTrackingChunkRadius,
                    ChunkBox.around(chunkX, chunkZ, this.globalTrackingChunkRadius)
            );
        });
    }

    /**
     * Updates one player incrementally: clouds centered in chunks that left the box are dropped,
     * every remaining tracked cloud is rechecked for range, removals are sent, and then the whole
     * new box is scanned for additions.
     */
    private void updatePlayer(ServerPlayer player) {
        PlayerTrackingState state = this.ensureState(player);
        ResourceKey<Level> levelKey = player.level().dimension();
        int chunkX = player.chunkPosition().x;
        int chunkZ = player.chunkPosition().z;
        ChunkBox newBox = ChunkBox.around(chunkX, chunkZ, this.globalTrackingChunkRadius);
        // A dimension change or a change of the shared radius makes the old box useless for
        // diffing, so every cloud is rechecked instead.
        if (!state.levelKey.equals(levelKey) || state.trackingChunkRadius != this.globalTrackingChunkRadius) {
            this.fullRefresh(player, state, levelKey, chunkX, chunkZ, newBox);
            return;
        }
        // Moving within the same chunk does not recheck distances. Tracking for a player changes
        // only when they cross a chunk, on spawn, on expiry, or on a radius change.
        if (state.chunkX == chunkX && state.chunkZ == chunkZ) {
            return;
        }
        LinkedHashSet<UUID> removals = new LinkedHashSet<>();
        // forEachDifference yields chunks that are in the old box but not the new one. For
        // example, with radius 1, moving from chunk (0,0) to (1,0) yields column x = -1 for z from
        // -1 to 1.
        state.trackingBox.forEachDifference(newBox, (x, z) -> this.collectIndexedClouds(levelKey, x, z, cloudId -> {
            if (state.trackedCloudIds.remove(cloudId)) {
                removals.add(cloudId);
            }
        }));
        // Iterates a copy because removing from the set while iterating it would throw
        // ConcurrentModificationException. This also drops clouds whose center chunk is still in
        // the box but which are now out of range.
        for (UUID trackedCloudId : List.copyOf(state.trackedCloudIds)) {
            SmokeCloud cloud = this.clouds.get(trackedCloudId);
            if (cloud == null || !this.shouldTrack(player, cloud)) {
                state.trackedCloudIds.remove(trackedCloudId);
                removals.add(trackedCloudId);
            }
        }
        if (!removals.isEmpty()) {
            sendRemove(player, removals, false);
        }

        ArrayList<SmokeCloud> additions = new ArrayList<>();
        // Additions come from every chunk in the box, because moving closer can bring a cloud
        // whose chunk was already in the box into range. Clouds already tracked, for
        // example those sent by spawn, are skipped so they are not sent twice.
        newBox.forEachAll((x, z) -> this.collectIndexedClouds(levelKey, x, z, cloudId -> {
            if (state.trackedCloudIds.contains(cloudId)) {
                return;
            }
            SmokeCloud addedCloud = this.clouds.get(cloudId);
            if (addedCloud != null && this.shouldTrack(player, addedCloud)) {
                state.trackedCloudIds.add(cloudId);
                additions.add(addedCloud);
            }
        }));
        if (!additions.isEmpty()) {
            this.sendAdd(player, additions);
        }
        // The saved position and box become the baseline for the next chunk diff.
        state.levelKey = levelKey;
        state.chunkX = chunkX;
        state.chunkZ = chunkZ;
        state.trackingChunkRadius = this.globalTrackingChunkRadius;
        state.trackingBox = newBox;
    }

    /**
     * Checks every cloud rather than the chunk index. Removals are the tracked ids that no longer
     * qualify, and additions are the qualifying clouds not yet tracked. Removals are sent before
     * additions, and the tracked set ends equal to the desired set.
     */
    private void fullRefresh(
            ServerPlayer player,
            PlayerTrackingState state,
            ResourceKey<Level> levelKey,
            int chunkX,
            int chunkZ,
            ChunkBox newBox
    ) {
        LinkedHashSet<UUID> desired = new LinkedHashSet<>();
        ArrayList<SmokeCloud> additions = new ArrayList<>();
        for (SmokeCloud cloud : this.clouds.values()) {
            if (!this.shouldTrack(player, cloud)) {
                continue;
            }
            desired.add(cloud.id());
            if (!state.trackedCloudIds.contains(cloud.id())) {
                additions.add(cloud);
            }
        }
        LinkedHashSet<UUID> removals = new LinkedHashSet<>(state.trackedCloudIds);
        removals.removeAll(desired);
        if (!removals.isEmpty()) {
            sendRemove(player, removals, false);
        }
        if (!additions.isEmpty()) {
            this.sendAdd(player, additions);
        }
        state.levelKey = levelKey;
        state.chunkX = chunkX;
        state.chunkZ = chunkZ;
        state.trackingChunkRadius = this.globalTrackingChunkRadius;
        state.trackingBox = newBox;
        state.trackedCloudIds.clear();
        state.trackedCloudIds.addAll(desired);
    }

    /**
     * Compares squared 3D distance, including y, so no square root is needed. For example, radius
     * 12 plus range 256 gives 268, compared against 71824.
     */
    private boolean shouldTrack(ServerPlayer player, SmokeCloud cloud) {
        if (!player.level().dimension().equals(cloud.levelKey())) {
            return false;
        }
        double range = cloud.radius() + cloud.trackingRange();
        return player.position().distanceToSqr(cloud.center()) <= range * range;
    }

    /**
     * Only live SMOKE clouds in the same dimension count. Clouds past expiry that tick has not yet
     * removed are skipped by comparing against the server tick count. Two spheres touch when the
     * distance between centers is at most the sum of their radii; for example, radii 4 and 12
     * overlap within 16 blocks.
     */
    private boolean hasIntersectingSmoke(ServerLevel level, Vec3 center, double radius) {
        ResourceKey<Level> levelKey = level.dimension();
        long now = this.server.getTickCount();
        for (SmokeCloud cloud : this.clouds.values()) {
            if (cloud.kind() != SmokeCloudKind.SMOKE) {
                continue;
            }
            if (!cloud.levelKey().equals(levelKey)) {
                continue;
            }
            if (cloud.expiresTick() <= now) {
                continue;
            }
            double reach = radius + cloud.radius();
            if (cloud.center().distanceToSqr(center) <= reach * reach) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes through the iterator so the map can change during the loop, and takes each cloud out
     * of the chunk index. Each player state then loses the expired ids and gets its own remove
     * payload. Players with state who are offline have the ids dropped but are sent nothing.
     */
    private void removeExpired(long gameTick) {
        Iterator<Map.Entry<UUID, SmokeCloud>> iterator = this.clouds.entrySet().iterator();
        LinkedHashSet<UUID> expired = new LinkedHashSet<>();
        while (iterator.hasNext()) {
            Map.Entry<UUID, SmokeCloud> entry = iterator.next();
            if (entry.getValue().expiresTick() <= gameTick) {
                SmokeCloud cloud = entry.getValue();
                iterator.remove();
                this.removeFromIndex(cloud);
                expired.add(entry.getKey());
            }
        }
        if (expired.isEmpty()) {
            return;
        }
        this.trackingRadiusDirty = true;
        for (Map.Entry<UUID, PlayerTrackingState> entry : this.players.entrySet()) {
            LinkedHashSet<UUID> removals = new LinkedHashSet<>();
            for (UUID cloudId : expired) {
                if (entry.getValue().trackedCloudIds.remove(cloudId)) {
                    removals.add(cloudId);
                }
            }
            if (removals.isEmpty()) {
                continue;
            }
            ServerPlayer player = this.server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                sendRemove(player, removals, false);
            }
        }
    }

    /**
     * Gives 0 when there are no clouds. For a default cloud, (12 + 256) / 16 = 16.75 rounds up to
     * 17, which gives a 35 by 35 chunk box.
     */
    private void refreshTrackingRadiusIfNeeded() {
        if (!this.trackingRadiusDirty) {
            return;
        }
        int radius = 0;
        for (SmokeCloud cloud : this.clouds.values()) {
            radius = Math.max(radius, cloud.trackingChunkRadius());
        }
        this.globalTrackingChunkRadius = radius;
        this.trackingRadiusDirty = false;
    }

    private void addToIndex(SmokeCloud cloud) {
        this.cloudsByChunk.computeIfAbsent(cloud.levelKey(), ignored -> new Long2ObjectOpenHashMap<>())
                .computeIfAbsent(ChunkPos.asLong(cloud.centerChunkX(), cloud.centerChunkZ()), ignored -> new LinkedHashSet<>())
                .add(cloud.id());
    }

    /**
     * Removes the id, then deletes the bucket if it is empty and the dimension map if it is empty,
     * so lookups for empty areas return null early.
     */
    private void removeFromIndex(SmokeCloud cloud) {
        Long2ObjectOpenHashMap<LinkedHashSet<UUID>> levelIndex = this.cloudsByChunk.get(cloud.levelKey());
        if (levelIndex == null) {
            return;
        }
        long chunkKey = ChunkPos.asLong(cloud.centerChunkX(), cloud.centerChunkZ());
        LinkedHashSet<UUID> bucket = levelIndex.get(chunkKey);
        if (bucket == null) {
            return;
        }
        bucket.remove(cloud.id());
        if (bucket.isEmpty()) {
            levelIndex.remove(chunkKey);
        }
        if (levelIndex.isEmpty()) {
            this.cloudsByChunk.remove(cloud.levelKey());
        }
    }

    /**
     * Loops over a copy of the bucket, so the consumer may change the index without breaking the
     * loop.
     */
    private void collectIndexedClouds(
            ResourceKey<Level> levelKey,
            int chunkX,
            int chunkZ,
            CloudConsumer consumer
    ) {
        Long2ObjectOpenHashMap<LinkedHashSet<UUID>> levelIndex = this.cloudsByChunk.get(levelKey);
        if (levelIndex == null) {
            return;
        }
        LinkedHashSet<UUID> bucket = levelIndex.get(ChunkPos.asLong(chunkX, chunkZ));
        if (bucket == null) {
            return;
        }
        List<UUID> snapshot = List.copyOf(bucket);
        for (UUID cloudId : snapshot) {
            consumer.accept(cloudId);
        }
    }

    /**
     * Age and remaining ticks are taken at send time, so a cloud sent late carries its current
     * progress. An empty list sends no packet.
     */
    private void sendAdd(ServerPlayer player, List<SmokeCloud> clouds) {
        if (clouds.isEmpty()) {
            return;
        }
        long now = this.server.getTickCount();
        ArrayList<ClientboundSmokeCloudAddPayload.Entry> entries = new ArrayList<>();
        for (SmokeCloud cloud : clouds) {
            entries.add(cloud.toPayloadEntry(now));
            if (entries.size() >= ADD_PACKET_BATCH_SIZE) {
                TaovCorePackets.sendSmokeCloudAdd(player, new ClientboundSmokeCloudAddPayload(entries));
                entries.clear();
            }
        }
        if (!entries.isEmpty()) {
            TaovCorePackets.sendSmokeCloudAdd(player, new ClientboundSmokeCloudAddPayload(entries));
        }
    }

    /**
     * Every call in this class passes clearAll as false. The clear-all payload is built directly
     * in close.
     */
    private static void sendRemove(ServerPlayer player, Set<UUID> cloudIds, boolean clearAll) {
        TaovCorePackets.sendSmokeCloudRemove(player, new ClientboundSmokeCloudRemovePayload(clearAll, cloudIds));
    }

    /**
     * Immutable record of one cloud. center() and the chunk fields are derived from x, y and z.
     */
    public record SmokeCloud(
            UUID id,
            SmokeCloudKind kind,
            ResourceKey<Level> levelKey,
            String levelId,
            double x,
            double y,
            double z,
            double radius,
            int durationTicks,
            long createdTick,
            long expiresTick,
            int trackingRange,
            int color,
            float opacity,
            int centerChunkX,
            int centerChunkZ
    ) {
        /**
         * Applies the same clamps as spawn, so records built elsewhere stay in the same ranges. A
         * null kind becomes SMOKE, and a null levelId becomes empty, otherwise it is trimmed.
         */
        public SmokeCloud {
            Objects.requireNonNull(id, "id");
            kind = kind == null ? SmokeCloudKind.SMOKE : kind;
            Objects.requireNonNull(levelKey, "levelKey");
            levelId = levelId == null ? "" : levelId.trim();
            radius = Math.max(0.25D, radius);
            durationTicks = Math.max(1, durationTicks);
            trackingRange = Math.max(0, trackingRange);
            opacity = Mth.clamp(opacity, 0.0F, 1.0F);
        }

        Vec3 center() {
            return new Vec3(this.x, this.y, this.z);
        }

        /**
         * Rounds (radius + trackingRange) / 16 up to whole chunks; for example, 268 / 16 gives 17.
         */
        int trackingChunkRadius() {
            return Math.max(0, Mth.ceil((this.radius + this.trackingRange) / 16.0D));
        }

        /**
         * Age is floored at 0, and remaining at 1 so a cloud sent on its last tick still has a
         * lifetime. For example, created at 1000, expiring at 1400 and sent at 1100 gives age 100
         * and remaining 300.
         */
        ClientboundSmokeCloudAddPayload.Entry toPayloadEntry(long tick) {
            long age = Math.max(0L, tick - this.createdTick);
            long remaining = Math.max(1L, this.expiresTick - tick);
            return new ClientboundSmokeCloudAddPayload.Entry(
                    this.id,
                    this.kind,
                    this.levelId,
                    this.x,
                    this.y,
                    this.z,
                    (float) this.radius,
                    this.color,
                    this.opacity,
                    this.durationTicks,
                    Mth.clamp((int) age, 0, Integer.MAX_VALUE),
                    Mth.clamp((int) remaining, 1, Integer.MAX_VALUE)
            );
        }
    }

    /**
     * Mutable per-player record of the dimension, chunk, radius and box last processed, plus the
     * ids the client was sent and not yet told to remove.
     */
    private static final class PlayerTrackingState {
        private ResourceKey<Level> levelKey;
        private int chunkX;
        private int chunkZ;
        private int trackingChunkRadius;
        private ChunkBox trackingBox;
        private final LinkedHashSet<UUID> trackedCloudIds = new LinkedHashSet<>();

        private PlayerTrackingState(
                ResourceKey<Level> levelKey,
                int chunkX,
                int chunkZ,
                int trackingChunkRadius,
                ChunkBox trackingBox
        ) {
            this.levelKey = levelKey;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.trackingChunkRadius = trackingChunkRadius;
            this.trackingBox = trackingBox;
        }
    }

    /**
     * Square of chunks with inclusive bounds. Radius r covers (2r + 1)² chunks, and a negative
     * radius counts as 0.
     */
    private record ChunkBox(int minX, int minZ, int maxX, int maxZ) {
        static ChunkBox around(int chunkX, int chunkZ, int radius) {
            int safeRadius = Math.max(0, radius);
            return new ChunkBox(chunkX - safeRadius, chunkZ - safeRadius, chunkX + safeRadius, chunkZ + safeRadius);
        }

        boolean contains(int chunkX, int chunkZ) {
            return chunkX >= this.minX && chunkX <= this.maxX && chunkZ >= this.minZ && chunkZ <= this.maxZ;
        }

        boolean intersects(ChunkBox other) {
            return this.minX <= other.maxX
                    && this.maxX >= other.minX
                    && this.minZ <= other.maxZ
                    && this.maxZ >= other.minZ;
        }

        /**
         * Visits each chunk of this box that is not in the other box exactly once: the whole box
         * when they are disjoint, otherwise the rows above the other box, the rows below it, and
         * the left and right strips of the overlapping rows. For this box x 0..2, z 0..2 against x
         * 1..3, z 1..3, it visits the three chunks of row z = 0 plus (0,1) and (0,2), which is 9 -
         * 4 = 5.
         */
        void forEachDifference(ChunkBox other, BiConsumer<Integer, Integer> consumer) {
            if (!this.intersects(other)) {
                this.forEachAll(consumer);
                return;
            }
            // Clamping to this box keeps the top band inside it; when the other box starts at or
            // above minZ, the band is empty.
            int topMaxZ = Math.min(this.maxZ, other.minZ - 1);
            for (int z = this.minZ; z <= topMaxZ; z++) {
                forEachRow(z, this.minX, this.maxX, consumer);
            }
            int bottomMinZ = Math.max(this.minZ, other.maxZ + 1);
            for (int z = bottomMinZ; z <= this.maxZ; z++) {
                forEachRow(z, this.minX, this.maxX, consumer);
            }
            int middleMinZ = Math.max(this.minZ, other.minZ);
            int middleMaxZ = Math.min(this.maxZ, other.maxZ);
            for (int z = middleMinZ; z <= middleMaxZ; z++) {
                int leftMaxX = Math.min(this.maxX, other.minX - 1);
                forEachRow(z, this.minX, leftMaxX, consumer);
                int rightMinX = Math.max(this.minX, other.maxX + 1);
                forEachRow(z, rightMinX, this.maxX, consumer);
            }
        }

        private void forEachAll(BiConsumer<Integer, Integer> consumer) {
            for (int z = this.minZ; z <= this.maxZ; z++) {
                forEachRow(z, this.minX, this.maxX, consumer);
            }
        }

        /**
         * A strip with minX > maxX visits nothing, which happens when the other box covers that
         * whole side.
         */
        private static void forEachRow(int z, int minX, int maxX, BiConsumer<Integer, Integer> consumer) {
            if (minX > maxX) {
                return;
            }
            for (int x = minX; x <= maxX; x++) {
                consumer.accept(x, z);
            }
        }
    }

    @FunctionalInterface
    private interface CloudConsumer {
        void accept(UUID cloudId);
    }
}
