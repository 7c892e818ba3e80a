/*
 * Sends a naval fire control's status to the client: block position, active flag, range and a list
 * of telemetry values. The compact constructor normalizes inputs, so each instance, whether built
 * by the server or by read, has a non-null immutable position and an unmodifiable value list.
 * write and read then encode the fields in the same order, each value as key, mode name, real
 * value and boolean value.
 */
package com.brabefen.taov.weapons.infrastructure.network;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.telemetry.TelemetrySignalMode;
import com.brabefen.taov.weapons.content.telemetry.TelemetryValueSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record ClientboundNavalFireControlStatusPayload(
        BlockPos pos,
        boolean active,
        double range,
        List<TelemetryValueSnapshot> values
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClientboundNavalFireControlStatusPayload> TYPE =
            new CustomPacketPayload.Type<>(TaovWeapons.id("naval_fire_control/status"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundNavalFireControlStatusPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write((RegistryFriendlyByteBuf) buf),
                    buf -> read((RegistryFriendlyByteBuf) buf)
            );

    public ClientboundNavalFireControlStatusPayload {
        // A null position becomes BlockPos.ZERO, and a mutable one is replaced by its immutable
        // form. Later changes to the caller's position therefore do not alter the payload.
        pos = pos == null ? BlockPos.ZERO : pos.immutable();
        // List.copyOf detaches the payload from the caller's list and yields an unmodifiable copy;
        // a null list becomes empty.
        values = values == null ? List.of() : List.copyOf(values);
    }

    private void write(@NotNull RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(active);
        buf.writeDouble(range);
        buf.writeVarInt(values.size());
        for (TelemetryValueSnapshot value : values) {
            buf.writeUtf(value.key());
            // The mode travels as its serialized name rather than an ordinal, and read turns it
            // back through TelemetrySignalMode.parse.
            buf.writeUtf(value.mode().serializedName());
            // Both the real and the boolean value are written for every entry whatever its mode,
            // so each entry has one fixed layout.
            buf.writeDouble(value.realValue());
            buf.writeBoolean(value.boolValue());
        }
    }

    private static @NotNull ClientboundNavalFireControlStatusPayload read(@NotNull RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        boolean active = buf.readBoolean();
        double range = buf.readDouble();
        // A negative count gives an empty list, and the initial capacity is capped at 64 so a huge
        // count cannot size the allocation.
        int count = Math.max(0, buf.readVarInt());
        List<TelemetryValueSnapshot> values = new ArrayList<>(Math.min(64, count));
        for (int i = 0; i < count; i++) {
            values.add(new TelemetryValueSnapshot(
                    buf.readUtf(),
                    TelemetrySignalMode.parse(buf.readUtf()),
                    buf.readDouble(),
                    buf.readBoolean()
            ));
        }
        return new ClientboundNavalFireControlStatusPayload(pos, active, range, values);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
