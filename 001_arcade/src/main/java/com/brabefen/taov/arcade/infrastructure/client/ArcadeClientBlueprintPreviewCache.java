/*
 * Keeps client textures for blueprint previews: one catalog image and one mount image per
 * blueprint id, built from PNG bytes in a previews payload. accept goes through each payload entry
 * and replaces both slots. Any old texture for that id is released first, and then the new bytes
 * are decoded, uploaded and registered with the texture manager. A missing image or a failed
 * decode therefore leaves the slot empty. Readers get Optional lookups, and clear releases every
 * stored texture before emptying both maps.
 */
package com.brabefen.taov.arcade.infrastructure.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundArcadeBlueprintPreviewsPayload;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeBlueprintPreviewImage;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class ArcadeClientBlueprintPreviewCache {
    /**
     * Catalog previews by blueprint id; each value owns a registered texture location that has to
     * be released when the entry is removed.
     */
    private static final Map<BlueprintId, TextureEntry> CATALOG_TEXTURES = new HashMap<>();
    /**
     * Mount previews by blueprint id; each value also carries a pixel position per mount, and
     * follows the same release rule as the catalog map.
     */
    private static final Map<BlueprintId, MountPreviewEntry> MOUNT_TEXTURES = new HashMap<>();

    private ArcadeClientBlueprintPreviewCache() {
    }

    /**
     * Both slots are rewritten for every entry, so an entry whose optional is empty drops any
     * preview already cached for that id.
     */
    public static void accept(@NotNull ClientboundArcadeBlueprintPreviewsPayload payload) {
        for (var entry : payload.entries()) {
            replaceCatalog(entry.blueprintId(), entry.catalogPreview());
            replaceMount(entry.blueprintId(), entry.mountPreview());
        }
    }

    public static @NotNull Optional<TextureEntry> preview(@NotNull BlueprintId blueprintId) {
        return Optional.ofNullable(CATALOG_TEXTURES.get(blueprintId));
    }

    public static @NotNull Optional<MountPreviewEntry> mountPreview(@NotNull BlueprintId blueprintId) {
        return Optional.ofNullable(MOUNT_TEXTURES.get(blueprintId));
    }

    public static void clear() {
        // Textures are released while the maps still reference them; after the maps are cleared,
        // those locations could no longer be reached to free them.
        CATALOG_TEXTURES.values().forEach(TextureEntry::close);
        MOUNT_TEXTURES.values().forEach(MountPreviewEntry::close);
        CATALOG_TEXTURES.clear();
        MOUNT_TEXTURES.clear();
    }

    private static void replaceCatalog(BlueprintId blueprintId, Optional<ArcadeBlueprintPreviewImage> image) {
        // Removing and releasing before decoding means a failed or rejected new image leaves the
        // slot empty instead of keeping a stale texture.
        var previous = CATALOG_TEXTURES.remove(blueprintId);
        if (previous != null) {
            previous.close();
        }
        image
                .flatMap(value -> installTexture(blueprintId, value, "catalog"))
                .ifPresent(texture -> CATALOG_TEXTURES.put(blueprintId, texture));
    }

    private static void replaceMount(BlueprintId blueprintId, Optional<ClientboundArcadeBlueprintPreviewsPayload.MountPreview> preview) {
        var previous = MOUNT_TEXTURES.remove(blueprintId);
        if (previous != null) {
            previous.close();
        }
        // The entry is stored only when its image installs; pixel positions without a texture are
        // not kept.
        preview.ifPresent(value -> installTexture(blueprintId, value.image(), "mount")
                .ifPresent(texture -> MOUNT_TEXTURES.put(blueprintId, new MountPreviewEntry(texture, value.mountPixels()))));
    }

    private static Optional<TextureEntry> installTexture(BlueprintId blueprintId, ArcadeBlueprintPreviewImage image, String kind) {
        // Only PNG_ARGB data with at least one byte is decoded; any other format or empty data
        // returns empty, so the slot stays unset.
        if (image.format() != ArcadeBlueprintPreviewImage.Format.PNG_ARGB || image.data().length == 0) {
            return Optional.empty();
        }
        // Both are declared outside the try so the catch can free whichever of them was created
        // before the failure.
        NativeImage nativeImage = null;
        DynamicTexture texture = null;
        try (var input = new ByteArrayInputStream(image.data())) {
            nativeImage = NativeImage.read(input);
            texture = new DynamicTexture(nativeImage);
            texture.upload();
            // Example: blueprint id "a:b/c" with kind "mount" is registered as
            // "taov_arcade_blueprint_mount_preview_a_b_c"; catalog and mount names differ only by
            // kind.
            var location = Minecraft.getInstance().getTextureManager().register(
                    "taov_arcade_blueprint_" + kind + "_preview_" + safeTextureKey(blueprintId.value()),
                    texture
            );
            // The size comes from the image record, not from the decoded NativeImage.
            return Optional.of(new TextureEntry(location, image.width(), image.height()));
        } catch (IOException | RuntimeException ignored) {
            // Once the DynamicTexture exists it owns the NativeImage, and closing it frees both;
            // the image is closed directly only when no texture was built.
            if (texture != null) {
                texture.close();
            } else if (nativeImage != null) {
                nativeImage.close();
            }
            return Optional.empty();
        }
    }

    // Replaces characters that are not allowed in a texture path.
    private static @NotNull String safeTextureKey(@NotNull String value) {
        // Example: "x:y\z" becomes "x_y_z"; all other characters pass through unchanged.
        return value.replace(':', '_').replace('/', '_').replace('\\', '_');
    }

    /**
     * Pairs a mount preview texture with the pixel position of each mount on that image.
     */
    public record MountPreviewEntry(
            TextureEntry texture,
            Map<MountId, ClientboundArcadeBlueprintPreviewsPayload.Pixel> mountPixels
    ) implements AutoCloseable {
        public MountPreviewEntry {
            // A null map becomes empty, and otherwise the map is replaced by an immutable copy;
            // Map.copyOf throws on null keys or values.
            mountPixels = mountPixels == null ? Map.of() : Map.copyOf(mountPixels);
        }

        @Override
        public void close() {
            // Only the texture holds a resource; the pixel map needs no cleanup.
            texture.close();
        }
    }

    /**
     * A registered preview texture plus the width and height declared by its image record.
     */
    public record TextureEntry(
            ResourceLocation location,
            int width,
            int height
    ) implements AutoCloseable {
        public TextureEntry {
            // Zero or negative sizes become 1, so width and height are always at least 1; for
            // example, width 0 and height 64 are stored as 1 and 64.
            if (width <= 0) {
                width = 1;
            }
            if (height <= 0) {
                height = 1;
            }
        }

        @Override
        public void close() {
            // Frees the texture registered under this location in the client texture manager.
            Minecraft.getInstance().getTextureManager().release(location);
        }
    }

}
