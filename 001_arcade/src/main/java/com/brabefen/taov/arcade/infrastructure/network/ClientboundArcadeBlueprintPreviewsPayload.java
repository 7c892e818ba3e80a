/*
 * Carries preview images for up to 64 blueprints from server to client in one custom payload. Each
 * entry pairs a blueprint id with an optional catalog image and an optional mount image, and the
 * mount image maps named mount points to pixel coordinates inside it. STREAM_CODEC sends encoding
 * through write and decoding through read, and the two must visit the fields in the same order.
 * Both image slots share writeImage and readImage. The compact constructors of the outer record,
 * MountPreview and Pixel enforce the limits on both sides, because read builds every object
 * through them.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeBlueprintPreviewImage;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundArcadeBlueprintPreviewsPayload(List<ClientboundArcadeBlueprintPreviewsPayload.Entry> entries)
        implements CustomPacketPayload {

    public static final Type<ClientboundArcadeBlueprintPreviewsPayload> TYPE =
            new Type<>(TaovArcade.id("v4/blueprint_previews"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundArcadeBlueprintPreviewsPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer));

    /**
     * These cap the entries per payload, the mount points per mount image and the characters per
     * blueprint or mount id. read checks the same numbers, so raising one on the sender alone
     * makes the receiver reject the payload.
     */
    private static final int MAX_ENTRIES = 64;
    private static final int MAX_MOUNTS = 256;
    private static final int MAX_ID_LENGTH = 256;

    public ClientboundArcadeBlueprintPreviewsPayload {
        // Null becomes an empty list, and the list is copied into an unmodifiable one so later
        // changes to the caller's list do not reach the payload. List.copyOf also rejects null
        // elements.
        entries = entries == null ? List.of() : List.copyOf(entries);
        if (entries.size() > MAX_ENTRIES) throw new IllegalArgumentException(
                "too many blueprint previews: " + entries.size());
    }

    /**
     * Each entry goes out as the id string, a presence flag, the catalog image if present, a
     * second presence flag, then the mount image, a point count and each point as id, x, y.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buffer.writeUtf(entry.blueprintId().value(), MAX_ID_LENGTH);
            buffer.writeBoolean(entry.catalogPreview().isPresent());
            entry.catalogPreview().ifPresent(image -> writeImage(buffer, image));
            buffer.writeBoolean(entry.mountPreview().isPresent());
            entry.mountPreview().ifPresent(preview -> {
                writeImage(buffer, preview.image());
                buffer.writeVarInt(preview.mountPixels().size());
                preview.mountPixels().forEach((mountId, pixel) -> {
                    // Points are sent in the iteration order of the map held by MountPreview,
                    // which comes from Map.copyOf and so has no defined order.
                    buffer.writeUtf(mountId.value(), MAX_ID_LENGTH);
                    buffer.writeVarInt(pixel.x());
                    buffer.writeVarInt(pixel.y());
                });
            });
        }
    }

    private static ClientboundArcadeBlueprintPreviewsPayload read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The count is checked before the list is sized, so a bad count fails here rather than
        // allocating room for it.
        if (count < 0 || count > MAX_ENTRIES)
            throw new IllegalArgumentException("invalid blueprint preview count " + count);
        ArrayList<Entry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            BlueprintId blueprintId = BlueprintId.of(buffer.readUtf(MAX_ID_LENGTH));
            Optional<ArcadeBlueprintPreviewImage> catalog = buffer.readBoolean()
                    ? Optional.of(readImage(buffer))
                    : Optional.empty();
            Optional<MountPreview> mount = Optional.empty();
            if (buffer.readBoolean()) {
                ArcadeBlueprintPreviewImage image = readImage(buffer);
                int mountCount = buffer.readVarInt();
                if (mountCount < 0 || mountCount > MAX_MOUNTS)
                    throw new IllegalArgumentException("invalid mount preview count " + mountCount);
                LinkedHashMap<MountId, Pixel> mountPixels = new LinkedHashMap<>();
                for (int pointIndex = 0; pointIndex < mountCount; pointIndex++) {
                    MountId mountId = MountId.of(buffer.readUtf(MAX_ID_LENGTH));
                    Pixel pixel = new Pixel(buffer.readVarInt(), buffer.readVarInt());
                    // put returns the earlier pixel when an id repeats, so a second point for the
                    // same mount fails the whole read instead of quietly replacing the first.
                    if (mountPixels.put(mountId, pixel) != null)
                        throw new IllegalArgumentException("duplicate mount preview id " + mountId.value());
                }
                mount = Optional.of(new MountPreview(image, mountPixels));
            }
            entries.add(new Entry(blueprintId, catalog, mount));
        }
        return new ClientboundArcadeBlueprintPreviewsPayload(entries);
    }

    private static void writeImage(RegistryFriendlyByteBuf buffer, ArcadeBlueprintPreviewImage image) {
        buffer.writeVarInt(image.width());
        buffer.writeVarInt(image.height());
        // The format is sent as its enum ordinal, so reordering the Format constants changes what
        // existing ordinals decode to.
        buffer.writeVarInt(image.format().ordinal());
        buffer.writeByteArray(image.data());
    }

    private static ArcadeBlueprintPreviewImage readImage(RegistryFriendlyByteBuf buffer) {
        return new ArcadeBlueprintPreviewImage(
                buffer.readVarInt(),
                buffer.readVarInt(),
                ArcadeBlueprintPreviewImage.Format.byOrdinal(buffer.readVarInt()),
                buffer.readByteArray(ArcadeBlueprintPreviewImage.MAX_BYTES));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(
            BlueprintId blueprintId,
            Optional<ArcadeBlueprintPreviewImage> catalogPreview,
            Optional<MountPreview> mountPreview) {
        public Entry {
            Objects.requireNonNull(blueprintId, "blueprintId");
            // A null Optional counts as an absent image, so write can call isPresent without a
            // null check.
            catalogPreview = catalogPreview == null ? Optional.empty() : catalogPreview;
            mountPreview = mountPreview == null ? Optional.empty() : mountPreview;
        }
    }

    public record MountPreview(
            ArcadeBlueprintPreviewImage image,
            Map<MountId, Pixel> mountPixels) {
        public MountPreview {
            Objects.requireNonNull(image, "image");
            // The map is copied into an unmodifiable one, and Map.copyOf rejects null keys and
            // values.
            mountPixels = mountPixels == null ? Map.of() : Map.copyOf(mountPixels);
            if (mountPixels.size() > MAX_MOUNTS)
                throw new IllegalArgumentException("too many mount preview points");
            // Together with Pixel's own check, this keeps every point within 0..width-1 and
            // 0..height-1. For a 64x32 image, (63, 31) passes and (64, 0) throws.
            if (mountPixels.values().stream().anyMatch(pixel -> pixel.x() >= image.width()
                    || pixel.y() >= image.height()))
                throw new IllegalArgumentException("mount preview point lies outside the image");
        }
    }

    public record Pixel(int x, int y) {
        public Pixel {
            // Negative coordinates are rejected here, so the bounds check in MountPreview only
            // needs to test the upper edges.
            if (x < 0 || y < 0) throw new IllegalArgumentException(
                    "mount preview coordinates must be non-negative");
        }
    }
}
