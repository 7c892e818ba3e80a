/*
 * Sends one secondary cannon manager action from client to server: the session token, the action,
 * the target controller id and a long argument. write and read use the same order. The action
 * travels as an enum ordinal and the value as a variable-length long.
 */
package com.brabefen.taov.weapons.infrastructure.network;

import com.brabefen.taov.weapons.TaovWeapons;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record ServerboundSecondaryCannonManagerActionPayload(
        @NotNull UUID token,
        @NotNull Action action,
        @NotNull UUID controllerId,
        long value
) implements CustomPacketPayload {
    public static final Type<ServerboundSecondaryCannonManagerActionPayload> TYPE =
            new Type<>(TaovWeapons.id("secondary_cannon_manager/action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSecondaryCannonManagerActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write((RegistryFriendlyByteBuf) buf),
                    buf -> read((RegistryFriendlyByteBuf) buf)
            );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(token);
        buf.writeEnum(action);
        buf.writeUUID(controllerId);
        // The value is sent for every action, so the byte layout does not depend on which action
        // is chosen.
        buf.writeVarLong(value);
    }

    private static ServerboundSecondaryCannonManagerActionPayload read(RegistryFriendlyByteBuf buf) {
        return new ServerboundSecondaryCannonManagerActionPayload(
                buf.readUUID(),
                buf.readEnum(Action.class),
                buf.readUUID(),
                buf.readVarLong()
        );
    }

    /**
     * Constants travel by ordinal, so their order is part of the wire format. HIGHLIGHT_CONTROLLER
     * is ordinal 3; inserting a constant above it makes it 4, and both sides must then share the
     * new order. Appending at the end keeps every existing ordinal.
     */
    public enum Action {
        CLOSE,
        REFRESH_CONTROLLERS,
        OPEN_CONTROLLER,
        HIGHLIGHT_CONTROLLER,
        OPEN_BLACKLIST,
        CLOSE_BLACKLIST,
        IGNORE_CURRENT,
        HIGHLIGHT_CURRENT,
        REFRESH_BLACKLIST,
        REFRESH_BLACKLIST_ENTRY,
        PRUNE_BLACKLIST,
        CLEAR_BLACKLIST,
        HIGHLIGHT_BLACKLIST_ENTRY,
        REMOVE_BLACKLIST_ENTRY
    }
}
