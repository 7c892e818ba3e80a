/*
 * Turns blueprint preview pixel data into PNG bytes wrapped in an ArcadeBlueprintPreviewImage. The
 * preview overloads take one view's square pixel grid, using DEFAULT_VIEW when no view is given,
 * and pass it to the width/height overload. That overload checks the sizes, paints an ARGB
 * BufferedImage and writes it with ImageIO. Every failure, from a bad size to an encoder error,
 * comes back as an empty Optional.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import dev.rew1nd.sableschematicapi.blueprint.preview.SableBlueprintPreview;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

public final class ArcadeBlueprintPreviewCodec {

    public static final SableBlueprintPreview.View DEFAULT_VIEW = SableBlueprintPreview.View.ISO_XP_ZP;

    private ArcadeBlueprintPreviewCodec() {
    }

    @NotNull
    public static Optional<ArcadeBlueprintPreviewImage> encodePng(SableBlueprintPreview preview) {
        return encodePng(preview, DEFAULT_VIEW);
    }

    @NotNull
    public static Optional<ArcadeBlueprintPreviewImage> encodePng(SableBlueprintPreview preview, SableBlueprintPreview.View view) {
        if (preview == null) {
            return Optional.empty();
        }

        int resolution = preview.resolution();
        // The resolution is checked before the pixels are read; the cap keeps resolution ×
        // resolution at most 1024 × 1024 = 1,048,576, so the product below cannot overflow an int.
        if (resolution <= 0 || resolution > ArcadeBlueprintPreviewImage.MAX_DIMENSION) {
            return Optional.empty();
        }
        int[] pixels = preview.pixels(view == null ? DEFAULT_VIEW : view);
        // Example: a resolution of 64 needs exactly 4096 ints, one per pixel.
        if (pixels == null || pixels.length != resolution * resolution) {
            return Optional.empty();
        }
        return encodePng(resolution, resolution, pixels);
    }

    @NotNull
    public static Optional<ArcadeBlueprintPreviewImage> encodePng(int width, int height, int[] pixels) {
        if (width <= 0 || width > ArcadeBlueprintPreviewImage.MAX_DIMENSION
                || height <= 0 || height > ArcadeBlueprintPreviewImage.MAX_DIMENSION
                || pixels == null
                || pixels.length != width * height) {
            return Optional.empty();
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Pixels are read row by row with a scan width equal to width, and each int is one ARGB
        // value.
        image.setRGB(0, 0, width, height, pixels, 0, width);
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // ImageIO.write returns false when no writer is available for the format, and that
            // case is reported as empty.
            if (!ImageIO.write(image, "png", output)) {
                return Optional.empty();
            }
            // The record constructor throws IllegalArgumentException when the output exceeds
            // MAX_BYTES; the catch below turns that into an empty result as well.
            return Optional.of(new ArcadeBlueprintPreviewImage(width, height, ArcadeBlueprintPreviewImage.Format.PNG_ARGB, output.toByteArray()));
        } catch (IOException | IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
