/*
 * Immutable holder for an encoded blueprint preview: its dimensions, its encoding format and the
 * encoded bytes. The compact constructor enforces the dimension and byte limits, and both the
 * constructor and the accessor copy the array, so the stored bytes cannot be changed from outside.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import java.util.Arrays;
import java.util.Objects;

public record ArcadeBlueprintPreviewImage(int width, int height, Format format, byte[] data) {

    public static final int MAX_DIMENSION = 1024;
    /**
     * 2 MiB, that is 2,097,152 bytes, limits the encoded data and not the pixel count.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;

    public ArcadeBlueprintPreviewImage {
        if (width <= 0 || width > MAX_DIMENSION) {
            throw new IllegalArgumentException("invalid preview width " + width);
        }
        if (height <= 0 || height > MAX_DIMENSION) {
            throw new IllegalArgumentException("invalid preview height " + height);
        }
        Objects.requireNonNull(format, "format");
        // Null data becomes an empty array, and the copy is taken before the size check.
        data = data == null ? new byte[0] : Arrays.copyOf(data, data.length);
        if (data.length > MAX_BYTES) {
            throw new IllegalArgumentException("preview image is too large: " + data.length);
        }
    }

    @Override
    public byte[] data() {
        return Arrays.copyOf(data, data.length);
    }

    public enum Format {
        /**
         * ARGB pixels encoded as PNG.
         */
        PNG_ARGB;

        public static Format byOrdinal(int ordinal) {
            Format[] values = values();
            // An out-of-range ordinal such as -1 or 5 falls back to PNG_ARGB instead of throwing.
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : PNG_ARGB;
        }
    }
}
