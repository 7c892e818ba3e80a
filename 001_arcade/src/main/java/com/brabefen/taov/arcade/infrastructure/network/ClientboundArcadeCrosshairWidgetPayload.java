/*
 * Tells the client to show or update a crosshair widget, identified by a resource location, with
 * its state, a tick countdown and a display priority. The constructor normalizes the fields and
 * read passes decoded values back through it, so sender and receiver see the same normalized
 * values.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.hud.ArcadeCrosshairWidgetState;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundArcadeCrosshairWidgetPayload(
        ResourceLocation id,
        ArcadeCrosshairWidgetState state,
        int totalTicks,
        int remainingTicks,
        int ttlTicks,
        int priority
) implements CustomPacketPayload {
    public static final Type<ClientboundArcadeCrosshairWidgetPayload> TYPE =
            new Type<>(TaovArcade.id("crosshair_widget"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundArcadeCrosshairWidgetPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer)
            );

    public ClientboundArcadeCrosshairWidgetPayload {
        id = Objects.requireNonNull(id, "id");
        // A null state becomes UNKNOWN, so writeEnum always has a constant to write.
        state = state == null ? ArcadeCrosshairWidgetState.UNKNOWN : state;
        // The three tick counts are clamped at zero, so -5 becomes 0. priority is left as given
        // and may be negative, in which case writeVarInt spends five bytes on it.
        totalTicks = Math.max(0, totalTicks);
        remainingTicks = Math.max(0, remainingTicks);
        ttlTicks = Math.max(0, ttlTicks);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(id);
        // writeEnum sends the ordinal, so ArcadeCrosshairWidgetState must list its constants in
        // the same order on both sides.
        buffer.writeEnum(state);
        buffer.writeVarInt(totalTicks);
        buffer.writeVarInt(remainingTicks);
        buffer.writeVarInt(ttlTicks);
        buffer.writeVarInt(priority);
    }

    private static ClientboundArcadeCrosshairWidgetPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation id = buffer.readResourceLocation();
        ArcadeCrosshairWidgetState state = buffer.readEnum(ArcadeCrosshairWidgetState.class);
        int totalTicks = buffer.readVarInt();
        int remainingTicks = buffer.readVarInt();
        int ttlTicks = buffer.readVarInt();
        int priority = buffer.readVarInt();
        // Building through the constructor re-applies the null-state default and the tick clamping
        // to decoded values.
        return new ClientboundArcadeCrosshairWidgetPayload(
                id,
                state,
                totalTicks,
                remainingTicks,
                ttlTicks,
                priority
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
