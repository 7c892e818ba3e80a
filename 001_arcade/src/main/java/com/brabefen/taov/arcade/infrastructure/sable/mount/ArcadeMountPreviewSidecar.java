/*
 * Encodes and decodes two NBT payloads for blueprints. The first is a list of mount source points:
 * it is written under "mounts" in an event's data and read back from the compound stored under
 * SOURCE_ID. The second is a rendered preview image with one pixel per mount, stored under
 * PREVIEW_ID. Reading is lenient: a source entry without a sub-level id or with a blank mount id
 * is skipped, and readPreview turns a missing, mismatched or malformed preview into empty instead
 * of throwing.
 */
package com.brabefen.taov.arcade.infrastructure.sable.mount;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeBlueprintPreviewImage;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class ArcadeMountPreviewSidecar {

    /**
     * The seat-marker blueprint event uses this as its id, and readSources looks up its data under
     * this key's string form.
     */
    public static final ResourceLocation SOURCE_ID =
            TaovArcade.id("seat_marker/referenced_blocks");

    public static final ResourceLocation PREVIEW_ID =
            TaovArcade.id("mount_preview");

    /**
     * readPreview treats any other stored version as unreadable, including 0 when the key is
     * absent.
     */
    private static final int VERSION = 1;

    private static final String MOUNTS = "mounts";
    private static final String MOUNT_ID = "mount_id";
    private static final String SUB_LEVEL_ID = "sub_level_id";
    private static final String LOCAL_X = "local_x";
    private static final String LOCAL_Y = "local_y";
    private static final String LOCAL_Z = "local_z";

    private ArcadeMountPreviewSidecar() {
    }

    public record SourceMount(
            MountId mountId,
            int subLevelId,
            double localX,
            double localY,
            double localZ
    ) {
    }

    public record Pixel(int x, int y) {
    }

    public record Preview(
            ArcadeBlueprintPreviewImage image,
            Map<MountId, Pixel> mountPixels
    ) {
        /**
         * A null map becomes empty, and the copy makes the map immutable. Every pixel must fall
         * inside the image: for a 64x32 image, x runs 0..63 and y runs 0..31, so (64,0) throws.
         */
        public Preview {
            Objects.requireNonNull(image, "image");

            mountPixels =
                    mountPixels == null
                            ? Map.of()
                            : Map.copyOf(mountPixels);

            boolean invalid =
                    mountPixels.values().stream()
                            .anyMatch(pixel ->
                                    pixel.x() < 0
                                            || pixel.y() < 0
                                            || pixel.x() >= image.width()
                                            || pixel.y() >= image.height()
                            );

            if (invalid) {
                throw new IllegalArgumentException(
                        "mount preview point lies outside the image"
                );
            }
        }
    }

    /**
     * Writes directly into eventData, not under SOURCE_ID, and replaces any earlier "mounts" list.
     * Entries keep the order of the given list.
     */
    public static void writeSources(
            CompoundTag eventData,
            List<SourceMount> mounts
    ) {
        ListTag encoded = new ListTag();

        mounts.forEach(mount -> {
            CompoundTag entry = new CompoundTag();

            entry.putString(MOUNT_ID, mount.mountId().value());
            entry.putInt(SUB_LEVEL_ID, mount.subLevelId());
            entry.putDouble(LOCAL_X, mount.localX());
            entry.putDouble(LOCAL_Y, mount.localY());
            entry.putDouble(LOCAL_Z, mount.localZ());

            encoded.add(entry);
        });

        eventData.put(MOUNTS, encoded);
    }

    /**
     * Missing or wrongly typed tags read as empty, so absent data yields an empty list.
     */
    public static @NotNull List<SourceMount> readSources(
            CompoundTag globalExtraData
    ) {
        CompoundTag data =
                globalExtraData.getCompound(
                        SOURCE_ID.toString()
                );

        ListTag encoded =
                data.getList(
                        MOUNTS,
                        Tag.TAG_COMPOUND
                );

        ArrayList<SourceMount> mounts =
                new ArrayList<>(encoded.size());

        for (Tag element : encoded) {
            if (!(element instanceof CompoundTag entry)) {
                continue;
            }

            // Entries without an int sub-level id are dropped. Missing local coordinates read as
            // 0.0.
            if (!entry.contains(
                    SUB_LEVEL_ID,
                    Tag.TAG_INT
            )) {
                continue;
            }

            // An absent id reads as the empty string. After trimming, blank ids are skipped.
            String mountId =
                    entry.getString(MOUNT_ID).trim();

            if (mountId.isEmpty()) {
                continue;
            }

            mounts.add(
                    new SourceMount(
                            MountId.of(mountId),
                            entry.getInt(SUB_LEVEL_ID),
                            entry.getDouble(LOCAL_X),
                            entry.getDouble(LOCAL_Y),
                            entry.getDouble(LOCAL_Z)
                    )
            );
        }

        // Returns an immutable copy, so callers cannot change the decoded list.
        return List.copyOf(mounts);
    }

    /**
     * Stores the version, the size, the format's enum name and the raw image bytes, replacing any
     * earlier preview.
     */
    public static void writePreview(
            CompoundTag globalExtraData,
            Preview preview
    ) {
        CompoundTag data = new CompoundTag();

        data.putInt("version", VERSION);
        data.putInt("width", preview.image().width());
        data.putInt("height", preview.image().height());
        data.putString("format", preview.image().format().name());
        data.putByteArray("image", preview.image().data());

        ListTag mounts = new ListTag();

        // Sorting by the mount id string makes equal previews encode to identical NBT, whatever
        // order the map iterates in.
        preview.mountPixels()
                .entrySet()
                .stream()
                .sorted(
                        Map.Entry.comparingByKey(
                                Comparator.comparing(MountId::value)
                        )
                )
                .forEach(entry -> {
                    CompoundTag mount = new CompoundTag();

                    mount.putString(
                            MOUNT_ID,
                            entry.getKey().value()
                    );

                    mount.putInt(
                            "x",
                            entry.getValue().x()
                    );

                    mount.putInt(
                            "y",
                            entry.getValue().y()
                    );

                    mounts.add(mount);
                });

        data.put(MOUNTS, mounts);

        globalExtraData.put(
                PREVIEW_ID.toString(),
                data
        );
    }

    public static void removePreview(
            CompoundTag globalExtraData
    ) {
        globalExtraData.remove(
                PREVIEW_ID.toString()
        );
    }

    /**
     * Returns empty when the tag is missing or not a compound, or when the version differs. It
     * also returns empty when the format name is unknown, when a duplicate mount id appears, or
     * when an IllegalArgumentException is thrown by building the image or the Preview. The Preview
     * constructor throws one for an out-of-range pixel.
     */
    public static @NotNull Optional<Preview> readPreview(
            CompoundTag globalExtraData
    ) {
        if (!globalExtraData.contains(
                PREVIEW_ID.toString(),
                Tag.TAG_COMPOUND
        )) {
            return Optional.empty();
        }

        try {
            CompoundTag data =
                    globalExtraData.getCompound(
                            PREVIEW_ID.toString()
                    );

            if (data.getInt("version") != VERSION) {
                return Optional.empty();
            }

            ArcadeBlueprintPreviewImage.Format format =
                    ArcadeBlueprintPreviewImage.Format.valueOf(
                            data.getString("format")
                    );

            ArcadeBlueprintPreviewImage image =
                    new ArcadeBlueprintPreviewImage(
                            data.getInt("width"),
                            data.getInt("height"),
                            format,
                            data.getByteArray("image")
                    );

            LinkedHashMap<MountId, Pixel> mounts =
                    new LinkedHashMap<>();

            for (Tag element
                    : data.getList(
                    MOUNTS,
                    Tag.TAG_COMPOUND
            )) {
                if (!(element instanceof CompoundTag mount)) {
                    continue;
                }

                // Unlike readSources, the id is not trimmed here.
                MountId mountId =
                        MountId.of(
                                mount.getString(MOUNT_ID)
                        );

                // One duplicate id discards the whole preview rather than picking one of the
                // pixels.
                if (mounts.putIfAbsent(
                        mountId,
                        new Pixel(
                                mount.getInt("x"),
                                mount.getInt("y")
                        )
                ) != null) {
                    return Optional.empty();
                }
            }

            return Optional.of(
                    new Preview(
                            image,
                            mounts
                    )
            );
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
