/*
 * Keeps a per-server registry of block entities that act as weapon HUD sources for seats, and
 * keeps the client of each seated player in step with it. A source calls heartbeat to create or
 * renew a lease; tick then prunes stale leases, groups the rest by seat, closes sessions that lost
 * their sources or occupant, and opens or refreshes one session per occupied seat. Session changes
 * and optics snapshots are pushed as clientbound payloads. emit forwards a source's typed events
 * to the sessions that list it, and sessionSource checks a client-supplied session and source id
 * pair against current state.
 */
package com.brabefen.taov.core.weaponhud.server;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.input.ControlChairSession;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.taov.core.seatoptics.SeatOpticsSnapshot;
import com.brabefen.taov.core.seatoptics.network.ClientboundSeatOpticsSnapshotPayload;
import com.brabefen.taov.core.weaponhud.WeaponHudEvent;
import com.brabefen.taov.core.weaponhud.WeaponHudEventType;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.core.weaponhud.WeaponHudSourceDescriptor;
import com.brabefen.taov.core.weaponhud.WeaponHudSourceRef;
import com.brabefen.taov.core.weaponhud.WeaponHudSources;
import com.brabefen.taov.core.weaponhud.network.ClientboundWeaponHudEventPayload;
import com.brabefen.taov.core.weaponhud.network.ClientboundWeaponHudSessionPayload;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.jetbrains.annotations.NotNull;

public final class WeaponHudService
{
    /**
     * A lease is dropped once more than this many ticks have passed since its last heartbeat;
     * pruneLeases uses a strict comparison, so a lease seen at tick 100 survives tick 140 and is
     * dropped at 141.
     */
    public static final int LEASE_TTL_TICKS = 40;
    /**
     * An unchanged optics snapshot is still resent once this many ticks have passed since it was
     * last sent, e.g. sent at 100, skipped at 119, sent again at 120.
     */
    public static final int OPTICS_HEARTBEAT_TICKS = 20;
    /**
     * Caps the sources shown per seat; the lowest-ranked leases are cut from that seat's group
     * only and stay live for their other seats.
     */
    public static final int MAX_SOURCES_PER_SEAT = 256;

    /**
     * Ranks leases by higher priority first, then executor id text, then packed block position, so
     * each seat's source list has a fixed order that does not follow IdentityHashMap iteration;
     * this keeps updateSession's list comparison from seeing false changes.
     */
    private static final Comparator<SourceLease> LEASE_ORDER = Comparator
            .comparingInt((SourceLease lease) -> lease.descriptor().priority()).reversed()
            .thenComparing(lease -> lease.descriptor().executorId().toString())
            .thenComparingLong(lease -> lease.source().getBlockPos().asLong());
    /**
     * Keyed by server object identity; entries are created lazily by runtime and removed only by
     * stop.
     */
    private static final IdentityHashMap<MinecraftServer, RuntimeState> RUNTIMES = new IdentityHashMap<>();

    private WeaponHudService()
    {
    }

    /**
     * Ignores client-side and removed block entities and those with no registered descriptor; a
     * source whose binding names no seats is withdrawn at once instead of waiting for its lease to
     * expire.
     */
    public static void heartbeat(@NotNull BlockEntity source)
    {
        if(!(source.getLevel() instanceof ServerLevel level) || source.isRemoved())
            return;
        var descriptor = WeaponHudSources.find(source).orElse(null);
        if(descriptor == null)
            return;
        var seats = descriptor.readBinding(source);
        var runtime = runtime(level.getServer());
        if(seats.isEmpty())
            runtime.withdraw(source);
        else
            runtime.heartbeat(source, descriptor, seats, level.getServer().getTickCount());
    }

    public static void withdraw(@NotNull BlockEntity source)
    {
        if(source.getLevel() instanceof ServerLevel level)
            runtime(level.getServer()).withdraw(source);
    }

    public static <E extends WeaponHudEvent> void emit(@NotNull BlockEntity source, @NotNull E event)
    {
        if(source.getLevel() instanceof ServerLevel level)
            runtime(level.getServer()).emit(source, event);
    }

    /**
     * Lease ages are measured as this tick minus the getTickCount value stored by heartbeat.
     */
    public static void tick(@NotNull MinecraftServer server, long tick)
    {
        runtime(server).tick(tick);
    }

    public static void clearPlayer(@NotNull MinecraftServer server, @NotNull UUID playerId)
    {
        // Uses get rather than runtime so that clearing a player never creates state for a server.
        var runtime = RUNTIMES.get(server);
        if(runtime != null)
            runtime.clearPlayer(playerId);
    }

    public static void stop(@NotNull MinecraftServer server)
    {
        // Removing first means a later call for this server starts with empty state; closeAll
        // tells each seated client its session ended.
        var runtime = RUNTIMES.remove(server);
        if(runtime != null)
            runtime.closeAll();
    }

    public static @NotNull Optional<SessionSource> sessionSource(
            @NotNull ServerPlayer player,
            @NotNull UUID sessionId,
            @NotNull UUID sourceInstanceId
    )
    {
        var runtime = RUNTIMES.get(player.getServer());
        return runtime == null ? Optional.empty() : runtime.sessionSource(player, sessionId, sourceInstanceId);
    }

    /**
     * Synchronized so that creating the per-server state cannot produce two RuntimeState objects
     * for one server.
     */
    private static synchronized @NotNull RuntimeState runtime(@NotNull MinecraftServer server)
    {
        return RUNTIMES.computeIfAbsent(server, RuntimeState::new);
    }

    private static final class RuntimeState
    {
        private final MinecraftServer server;
        /**
         * One lease per block entity object; identity keys keep a replaced block entity at the
         * same position as a separate entry until heartbeat removes it.
         */
        private final IdentityHashMap<BlockEntity, SourceLease> bySource = new IdentityHashMap<>();
        /**
         * One session per seat; insertion order fixes the order in which tick visits and closes
         * sessions.
         */
        private final LinkedHashMap<WeaponHudSeatRef, Session> sessions = new LinkedHashMap<>();

        private RuntimeState(MinecraftServer server)
        {
            this.server = server;
        }

        private void heartbeat(
                BlockEntity source,
                WeaponHudSourceDescriptor<?> descriptor,
                List<WeaponHudSeatRef> seats,
                long tick
        )
        {
            // Drops leases held by a different block entity object at the same level and position,
            // so only the object currently heartbeating owns that spot.
            bySource.values().removeIf(lease -> lease.source() != source
                    && lease.source().getLevel() == source.getLevel()
                    && lease.source().getBlockPos().equals(source.getBlockPos()));
            var current = bySource.get(source);
            // Renewals keep the instance id so clients can keep matching snapshots and events to
            // the same source; only a new lease gets a fresh random id.
            var instanceId = current == null ? UUID.randomUUID() : current.instanceId();
            // Optics are read again on every heartbeat, so the lease always carries the latest
            // snapshot.
            bySource.put(source, new SourceLease(
                    instanceId,
                    source,
                    descriptor,
                    List.copyOf(seats),
                    descriptor.readOptics(source),
                    tick
            ));
        }

        private void withdraw(BlockEntity source)
        {
            bySource.remove(source);
        }

        private void tick(long tick)
        {
            // Pruning comes first so that expired leases cannot keep a seat grouped and its
            // session open.
            pruneLeases(tick);
            var grouped = groupLeases();
            var iterator = sessions.entrySet().iterator();
            while(iterator.hasNext())
            {
                var entry = iterator.next();
                if(grouped.containsKey(entry.getKey()))
                    continue;
                // Seats absent from the grouping have no live lease, so their sessions are closed
                // before the remaining seats are updated.
                close(entry.getValue());
                iterator.remove();
            }
            for(var entry : grouped.entrySet())
                updateSession(entry.getKey(), entry.getValue(), tick);
        }

        private void pruneLeases(long tick)
        {
            // A lease goes when its block entity is removed, has no level (which sourceRef needs),
            // or has missed heartbeats beyond the TTL.
            bySource.values().removeIf(lease ->
                    lease.source().isRemoved()
                            || lease.source().getLevel() == null
                            || tick - lease.lastSeenTick() > LEASE_TTL_TICKS);
        }

        private LinkedHashMap<WeaponHudSeatRef, List<SourceLease>> groupLeases()
        {
            var grouped = new LinkedHashMap<WeaponHudSeatRef, List<SourceLease>>();
            // A lease bound to several seats is added to each seat's list.
            for(var lease : bySource.values())
                for(var seat : lease.seats())
                    grouped.computeIfAbsent(seat, ignored -> new ArrayList<>()).add(lease);
            for(var leases : grouped.values())
            {
                leases.sort(LEASE_ORDER);
                if(leases.size() > MAX_SOURCES_PER_SEAT)
                    leases.subList(MAX_SOURCES_PER_SEAT, leases.size()).clear();
            }
            return grouped;
        }

        /**
         * Resolves the seat's occupant and reconciles the stored session: no occupant closes it, a
         * different player replaces it under a new session id, and the same player only gets
         * updates when something changed.
         */
        private void updateSession(
                WeaponHudSeatRef seat,
                List<SourceLease> leases,
                long tick
        )
        {
            var occupant = resolveOccupant(seat).orElse(null);
            var current = sessions.get(seat);
            if(occupant == null)
            {
                if(current != null)
                {
                    close(current);
                    sessions.remove(seat);
                }
                return;
            }

            var sources = leases.stream().map(SourceLease::sourceRef).toList();
            // A new occupant gets a full session payload and forced optics, because that client
            // has no earlier state for this session id.
            if(current == null || !current.playerId().equals(occupant.getUUID()))
            {
                if(current != null)
                    close(current);
                current = new Session(UUID.randomUUID(), occupant.getUUID(), occupant, seat, sources);
                sessions.put(seat, current);
                send(current, true);
                sendOptics(current, leases, tick, true);
                return;
            }

            // Stores the ServerPlayer object found this tick so later sends reach it even if the
            // player object differs from the one stored earlier.
            current.player(occupant);
            // The session payload is resent only when the ordered source list differs from what
            // the client was last sent.
            if(!current.sources().equals(sources))
            {
                current.sources(sources);
                send(current, true);
            }
            sendOptics(current, leases, tick, false);
        }

        /**
         * Sends each lease's optics snapshot when forced, when new or changed for this session, or
         * when the heartbeat interval has passed, then forgets state for leases that are no longer
         * present or have no optics.
         */
        private void sendOptics(Session session, List<SourceLease> leases, long tick, boolean force)
        {
            var retained = new LinkedHashMap<UUID, Long>();
            for(var lease : leases)
            {
                var optics = lease.optics().orElse(null);
                if(optics == null)
                    continue;
                long signature = opticsSignature(optics);
                retained.put(lease.instanceId(), signature);
                var previousSignature = session.opticsSignatures.get(lease.instanceId());
                // The default of half of Long.MIN_VALUE keeps tick minus previousTick from
                // overflowing for non-negative ticks.
                var previousTick = session.opticsSentTicks.getOrDefault(
                        lease.instanceId(),
                        Long.MIN_VALUE / 2
                );
                if(!force
                        && previousSignature != null
                        && previousSignature == signature
                        && tick - previousTick < OPTICS_HEARTBEAT_TICKS)
                    continue;
                PacketDistributor.sendToPlayer(
                        session.player(),
                        new ClientboundSeatOpticsSnapshotPayload(
                                session.sessionId(),
                                lease.instanceId(),
                                optics,
                                tick
                        )
                );
                session.opticsSignatures.put(lease.instanceId(), signature);
                session.opticsSentTicks.put(lease.instanceId(), tick);
            }
            // Only leases with optics in this pass keep their entries, so a source that returns
            // later is treated as new and sent at once.
            session.opticsSignatures.keySet().retainAll(retained.keySet());
            session.opticsSentTicks.keySet().retainAll(retained.keySet());
        }

        /**
         * Mixes the snapshot's hashCode with its revision; equal snapshots at the same revision
         * give the same signature and are not resent until the heartbeat interval passes.
         */
        private static long opticsSignature(SeatOpticsSnapshot value)
        {
            return 31L * value.hashCode() + value.revision();
        }

        private Optional<ServerPlayer> resolveOccupant(WeaponHudSeatRef seat)
        {
            var level = server.getLevel(seat.dimension());
            // A seat in a missing level or an unloaded chunk has no occupant, so its session
            // closes.
            if(level == null || !level.isLoaded(seat.pos()))
                return Optional.empty();
            // If the chair's player is offline, getPlayer returns null and map gives an empty
            // Optional, so the Create seat search below still runs.
            var chairPlayer = ControlChairInputManager.sessionAt(WorldBlockPos.of(level, seat.pos()))
                    .map(ControlChairSession::playerId)
                    .map(server.getPlayerList()::getPlayer);
            if(chairPlayer.isPresent())
                return chairPlayer.filter(LivingEntity::isAlive);

            // Without a control chair session, fall back to a player riding a Create seat at this position.
            for(var entity : level.getEntitiesOfClass(
                    SeatEntity.class,
                    new AABB(seat.pos())
            ))
                for(var passenger : entity.getPassengers())
                    if(passenger instanceof ServerPlayer player)
                        return player.isAlive()
                                ? Optional.of(player)
                                : Optional.empty();
            return Optional.empty();
        }

        private <E extends WeaponHudEvent> void emit(BlockEntity source, E event)
        {
            // Events from a source with no current lease are dropped.
            var lease = bySource.get(source);
            if(lease == null)
                return;
            // The cast relies on event.type() returning the type object for this event's own
            // class.
            @SuppressWarnings("unchecked")
            WeaponHudEventType<E> type = (WeaponHudEventType<E>) event.type();
            for(var seat : lease.seats())
            {
                var session = sessions.get(seat);
                // Skips seats without a session and sessions whose list omits this lease, e.g. a
                // lease cut by the per-seat cap.
                if(session == null || session.sources().stream().noneMatch(
                        ref -> ref.instanceId().equals(lease.instanceId())
                ))
                    continue;
                // Encoded per session because the buffer is built with that player's registry
                // access.
                var encoded = encode(type, event, session.player());
                PacketDistributor.sendToPlayer(
                        session.player(),
                        new ClientboundWeaponHudEventPayload(
                                session.sessionId(),
                                lease.instanceId(),
                                type.id(),
                                encoded
                        )
                );
            }
        }

        /**
         * Encodes the event into a heap buffer and copies the readable bytes out, so the buffer
         * can be released before returning.
         */
        private <E extends WeaponHudEvent> byte[] encode(
                WeaponHudEventType<E> type,
                E event,
                ServerPlayer player
        )
        {
            var buffer = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(),
                    player.registryAccess(),
                    ConnectionType.OTHER
            );
            type.streamCodec().encode(buffer, event);
            var encoded = new byte[buffer.readableBytes()];
            buffer.getBytes(buffer.readerIndex(), encoded);
            buffer.release();
            return encoded;
        }

        private void clearPlayer(UUID playerId)
        {
            // Every session of the player is closed, since one player can be recorded as the
            // occupant of several seats.
            sessions.entrySet().removeIf(entry -> {
                if(!entry.getValue().playerId().equals(playerId))
                    return false;
                close(entry.getValue());
                return true;
            });
        }

        private void closeAll()
        {
            sessions.values().forEach(this::close);
            sessions.clear();
            bySource.clear();
        }

        private void close(Session session)
        {
            // Closing is a session payload with active false and an empty source list.
            send(session, false);
        }

        private void send(Session session, boolean active)
        {
            PacketDistributor.sendToPlayer(
                    session.player(),
                    new ClientboundWeaponHudSessionPayload(
                            session.sessionId(),
                            active,
                            session.seat(),
                            active ? session.sources() : List.of()
                    )
            );
        }

        /**
         * Returns a source only when the session id belongs to the calling player, the lease still
         * exists and is bound to that seat, and the session's sent list includes it; the first
         * session matching id and player decides the result.
         */
        private Optional<SessionSource> sessionSource(
                ServerPlayer player,
                UUID sessionId,
                UUID sourceInstanceId
        )
        {
            for(var session : sessions.values())
            {
                if(!session.sessionId().equals(sessionId)
                        || !session.playerId().equals(player.getUUID()))
                    continue;
                var lease = bySource.values().stream()
                        .filter(candidate -> candidate.instanceId().equals(sourceInstanceId))
                        .filter(candidate -> candidate.seats().contains(session.seat()))
                        .findFirst()
                        .orElse(null);
                if(lease == null || session.sources().stream().noneMatch(
                        source -> source.instanceId().equals(sourceInstanceId)
                ))
                    return Optional.empty();
                return Optional.of(new SessionSource(
                        session.sessionId(),
                        sourceInstanceId,
                        session.seat(),
                        lease.source(),
                        lease.optics()
                ));
            }
            return Optional.empty();
        }
    }

    /**
     * An immutable snapshot of one heartbeat; heartbeat replaces it whole rather than updating it.
     */
    private record SourceLease(
            UUID instanceId,
            BlockEntity source,
            WeaponHudSourceDescriptor<?> descriptor,
            List<WeaponHudSeatRef> seats,
            Optional<SeatOpticsSnapshot> optics,
            long lastSeenTick
    )
    {
        /**
         * Calls source.getLevel() without a null check, which holds because pruneLeases drops
         * leases with no level before groupLeases runs.
         */
        private WeaponHudSourceRef sourceRef()
        {
            return new WeaponHudSourceRef(
                    instanceId,
                    source.getLevel().dimension().location(),
                    source.getBlockPos(),
                    descriptor.executorId(),
                    descriptor.priority()
            );
        }
    }

    /**
     * State for one player at one seat; the two maps hold, per lease instance id, the last optics
     * signature sent and the tick it was sent.
     */
    private static final class Session
    {
        private final UUID sessionId;
        private final UUID playerId;
        private ServerPlayer player;
        private final WeaponHudSeatRef seat;
        private List<WeaponHudSourceRef> sources;
        private final Map<UUID, Long> opticsSignatures = new LinkedHashMap<>();
        private final Map<UUID, Long> opticsSentTicks = new LinkedHashMap<>();

        private Session(
                UUID sessionId,
                UUID playerId,
                ServerPlayer player,
                WeaponHudSeatRef seat,
                List<WeaponHudSourceRef> sources
        )
        {
            this.sessionId = sessionId;
            this.playerId = playerId;
            this.player = player;
            this.seat = seat;
            this.sources = sources;
        }

        private UUID sessionId() { return sessionId; }
        private UUID playerId() { return playerId; }
        private ServerPlayer player() { return player; }
        private void player(ServerPlayer player) { this.player = player; }
        private WeaponHudSeatRef seat() { return seat; }
        private List<WeaponHudSourceRef> sources() { return sources; }
        private void sources(List<WeaponHudSourceRef> value) { this.sources = value; }
    }

    /**
     * Result of sessionSource, linking a validated session and source instance id to the live
     * block entity and its latest optics.
     */
    public record SessionSource(
            @NotNull UUID sessionId,
            @NotNull UUID sourceInstanceId,
            @NotNull WeaponHudSeatRef seat,
            @NotNull BlockEntity source,
            @NotNull Optional<SeatOpticsSnapshot> optics
    )
    {
    }
}
