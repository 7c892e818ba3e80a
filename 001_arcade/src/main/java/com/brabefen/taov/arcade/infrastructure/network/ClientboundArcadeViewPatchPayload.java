/*
 * Sends an incremental change to a client-side view: a revision number, values to put into named
 * slots, and slots to remove. Each put value is a data type id plus a JSON object, which is sent
 * as text and parsed again on read. write sends the revision, the puts and the removes in that
 * order, and read mirrors it. readCount bounds both lists at 4096.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.view.EncodedViewValue;
import com.brabefen.taov.arcade.runtime.view.ViewPatch;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundArcadeViewPatchPayload(ViewPatch patch) implements CustomPacketPayload {

    public static final Type<ClientboundArcadeViewPatchPayload> TYPE =
            new Type<>(TaovArcade.id("v4/view_patch"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundArcadeViewPatchPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer));

    /**
     * A patch allows up to 4096 puts and 4096 removes, with each JSON value up to 1024 * 1024 =
     * 1048576 characters.
     */
    private static final int MAX_ENTRIES = 4096;
    private static final int MAX_JSON_LENGTH = 1024 * 1024;

    public ClientboundArcadeViewPatchPayload {
        patch = Objects.requireNonNull(patch, "patch");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(patch.revision());
        buffer.writeVarInt(patch.puts().size());
        // Puts are sent in the iteration order of the patch's map, and read keeps that order by
        // collecting into a LinkedHashMap.
        patch.puts().forEach((slotId, value) -> {
            buffer.writeResourceLocation(slotId);
            buffer.writeResourceLocation(value.dataTypeId());
            buffer.writeUtf(value.data().toString(), MAX_JSON_LENGTH);
        });
        buffer.writeVarInt(patch.removes().size());
        patch.removes().forEach(buffer::writeResourceLocation);
    }

    private static ClientboundArcadeViewPatchPayload read(RegistryFriendlyByteBuf buffer) {
        long revision = buffer.readLong();
        int putCount = readCount(buffer, "put");
        LinkedHashMap<ResourceLocation, EncodedViewValue> puts = new LinkedHashMap<>();
        for (int index = 0; index < putCount; index++) {
            ResourceLocation slotId = buffer.readResourceLocation();
            ResourceLocation typeId = buffer.readResourceLocation();
            // Parsing throws on malformed text or on JSON that is not an object, which aborts the
            // whole patch.
            JsonObject data = JsonParser.parseString(buffer.readUtf(MAX_JSON_LENGTH)).getAsJsonObject();
            // If a slot id repeats in the stream, only its last value is kept, with no error.
            puts.put(slotId, new EncodedViewValue(typeId, data));
        }
        int removeCount = readCount(buffer, "remove");
        LinkedHashSet<ResourceLocation> removes = new LinkedHashSet<>();
        // Repeated remove ids collapse into one.
        for (int index = 0; index < removeCount; index++) removes.add(buffer.readResourceLocation());
        return new ClientboundArcadeViewPatchPayload(new ViewPatch(revision, puts, removes));
    }

    private static int readCount(RegistryFriendlyByteBuf buffer, String name) {
        int count = buffer.readVarInt();
        // The check runs before either loop, so a negative or oversized count fails with the
        // list's name in the message.
        if (count < 0 || count > MAX_ENTRIES)
            throw new IllegalArgumentException("invalid view patch " + name + " count " + count);
        return count;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
