/*
 * Carries the secondary cannon manager screen state to the client: a session token, a cache key, a
 * list of controller rows and, optionally, the blacklist of one controller. write and read share
 * one field order, with a presence flag standing in for the nullable blacklist. Strings carry
 * explicit length limits (512, 256, 32) that must match on both sides. The blacklist is cut to its
 * first 128 entries when written, while read caps the controller count at 1024 and the entry count
 * at 128.
 */
package com.brabefen.taov.weapons.infrastructure.network;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.autocannon.manager.SecondaryCannonManagerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record ClientboundSecondaryCannonManagerViewPayload(
        @NotNull SecondaryCannonManagerView view
) implements CustomPacketPayload {
    public static final Type<ClientboundSecondaryCannonManagerViewPayload> TYPE =
            new Type<>(TaovWeapons.id("secondary_cannon_manager/view"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSecondaryCannonManagerViewPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write((RegistryFriendlyByteBuf) buf),
                    buf -> read((RegistryFriendlyByteBuf) buf)
            );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(view.token());
        // writeUtf with a limit fails to encode a longer string, so the cache key must stay within
        // 512 characters; the same holds for the 256 and 32 limits below.
        buf.writeUtf(view.cacheKey(), 512);
        buf.writeVarInt(view.controllers().size());
        for (SecondaryCannonManagerView.ControllerRow row : view.controllers()) {
            buf.writeUUID(row.id());
            buf.writeUtf(row.deviceName(), 256);
            buf.writeBoolean(row.online());
        }
        // A boolean marks whether the blacklist follows; read leaves it null when the flag is
        // false.
        buf.writeBoolean(view.blacklist() != null);
        if (view.blacklist() != null) {
            SecondaryCannonManagerView.BlacklistView blacklist = view.blacklist();
            buf.writeUUID(blacklist.controllerId());
            buf.writeVarLong(blacklist.revision());
            buf.writeVarLong(blacklist.targetRevision());
            buf.writeUtf(blacklist.currentKind(), 32);
            // Only the first 128 entries are sent, in list order. With 200 entries the count is
            // written as 128 and entries 128 to 199 are dropped. The count is written before the
            // rows so the two always agree.
            int entryCount = Math.min(128, blacklist.entries().size());
            buf.writeVarInt(entryCount);
            for (SecondaryCannonManagerView.BlacklistRow row : blacklist.entries().subList(0, entryCount)) {
                buf.writeVarLong(row.serial());
                buf.writeUtf(row.status(), 32);
            }
        }
    }

    private static @NotNull ClientboundSecondaryCannonManagerViewPayload read(RegistryFriendlyByteBuf buf) {
        UUID token = buf.readUUID();
        String cacheKey = buf.readUtf(512);
        // The count is capped at 1024 before it sizes the list, so a large number cannot drive the
        // initial allocation.
        int controllerCount = Math.min(1024, buf.readVarInt());
        List<SecondaryCannonManagerView.ControllerRow> controllers = new ArrayList<>(controllerCount);
        for (int i = 0; i < controllerCount; i++) {
            controllers.add(new SecondaryCannonManagerView.ControllerRow(
                    buf.readUUID(),
                    buf.readUtf(256),
                    buf.readBoolean()
            ));
        }

        SecondaryCannonManagerView.BlacklistView blacklist = null;
        if (buf.readBoolean()) {
            UUID controllerId = buf.readUUID();
            long revision = buf.readVarLong();
            long targetRevision = buf.readVarLong();
            String currentKind = buf.readUtf(32);
            // Same 128 cap as the writer, applied again on the receiving side before it sizes the
            // list.
            int entryCount = Math.min(128, buf.readVarInt());
            List<SecondaryCannonManagerView.BlacklistRow> entries = new ArrayList<>(entryCount);
            for (int i = 0; i < entryCount; i++) {
                entries.add(new SecondaryCannonManagerView.BlacklistRow(
                        buf.readVarLong(),
                        buf.readUtf(32)
                ));
            }
            blacklist = new SecondaryCannonManagerView.BlacklistView(
                    controllerId,
                    revision,
                    targetRevision,
                    currentKind,
                    entries
            );
        }

        return new ClientboundSecondaryCannonManagerViewPayload(new SecondaryCannonManagerView(
                token,
                cacheKey,
                controllers,
                blacklist
        ));
    }
}
