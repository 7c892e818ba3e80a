/*
 * Carries one source's optics snapshot from server to client, tagged with the session and source
 * instance ids that SeatOpticsClientService checks before storing it. The codec writes the session
 * id, the source id, the snapshot fields, the revision and then the server tick, and read consumes
 * them in exactly that order. The server tick is clamped to zero or above on both sides.
 */
package com.brabefen.taov.core.seatoptics.network;

import com.brabefen.taov.core.TaovCore;
import com.brabefen.taov.core.seatoptics.SeatOpticsSnapshot;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record ClientboundSeatOpticsSnapshotPayload(
        @NotNull UUID sessionId,
        @NotNull UUID sourceInstanceId,
        @NotNull SeatOpticsSnapshot snapshot,
        long serverTick
) implements CustomPacketPayload {
    public static final Type<ClientboundSeatOpticsSnapshotPayload> TYPE =
            new Type<>(TaovCore.id("seat_optics/snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSeatOpticsSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundSeatOpticsSnapshotPayload::write, ClientboundSeatOpticsSnapshotPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(sessionId);
        buffer.writeUUID(sourceInstanceId);
        // The device name is limited to 128 characters on both write and read, and writeUtf
        // rejects a longer name rather than truncating it.
        buffer.writeUtf(snapshot.deviceName(), 128);
        buffer.writeUUID(snapshot.scopeBodyId());
        buffer.writeDouble(snapshot.originModelX());
        buffer.writeDouble(snapshot.originModelY());
        buffer.writeDouble(snapshot.originModelZ());
        buffer.writeUUID(snapshot.providerBodyId());
        buffer.writeBlockPos(snapshot.providerModelPos());
        buffer.writeEnum(snapshot.providerDirection());
        // The client compares this revision to the stored one and drops older snapshots.
        buffer.writeVarLong(snapshot.revision());
        // A negative tick is sent as 0, so the decoded value is never negative.
        buffer.writeVarLong(Math.max(0L, serverTick));
    }

    private static ClientboundSeatOpticsSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        UUID sessionId = buffer.readUUID();
        UUID sourceId = buffer.readUUID();
        // Java evaluates constructor arguments left to right, so these reads follow the write
        // order: name, scope body, origin x, y, z, provider body, provider position, direction,
        // revision. Reordering either side corrupts every field after the change.
        SeatOpticsSnapshot snapshot = new SeatOpticsSnapshot(
                buffer.readUtf(128),
                buffer.readUUID(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readUUID(),
                buffer.readBlockPos(),
                buffer.readEnum(Direction.class),
                buffer.readVarLong()
        );
        // The server tick is read last, after the snapshot, matching write. It is clamped again so
        // a negative value on the wire still yields zero or more.
        return new ClientboundSeatOpticsSnapshotPayload(sessionId, sourceId, snapshot, Math.max(0L, buffer.readVarLong()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @Override
    public @NotNull UUID sessionId() {
        return sessionId;
    }

    @Override
    public @NotNull UUID sourceInstanceId() {
        return sourceInstanceId;
    }

    @Override
    public @NotNull SeatOpticsSnapshot snapshot() {
        return snapshot;
    }
}
