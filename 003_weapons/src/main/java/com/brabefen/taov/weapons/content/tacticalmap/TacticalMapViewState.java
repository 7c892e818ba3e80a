/*
 * Immutable pan and zoom of the tactical map, with a codec for saving it. The canonical
 * constructor clamps every field, so decoded and derived instances alike stay in range: offsets
 * within plus or minus 1000 blocks and zoom within 1 to 32.
 */
package com.brabefen.taov.weapons.content.tacticalmap;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.jetbrains.annotations.NotNull;

public record TacticalMapViewState(int offsetX, int offsetZ, double zoom) {
    public static final int MAX_OFFSET_BLOCKS = 1000;
    public static final double MIN_ZOOM = 1.0;
    public static final double MAX_ZOOM = 32.0;
    public static final TacticalMapViewState DEFAULT = new TacticalMapViewState(0, 0, MIN_ZOOM);

    /**
     * Missing fields decode as 0, 0 and MIN_ZOOM, which equals DEFAULT. The values then pass
     * through the clamping constructor.
     */
    public static final Codec<TacticalMapViewState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.optionalFieldOf("offset_x", 0).forGetter(TacticalMapViewState::offsetX),
        Codec.INT.optionalFieldOf("offset_z", 0).forGetter(TacticalMapViewState::offsetZ),
        Codec.DOUBLE.optionalFieldOf("zoom", MIN_ZOOM).forGetter(TacticalMapViewState::zoom)
    ).apply(instance, TacticalMapViewState::new));

    public TacticalMapViewState {
        offsetX = clampOffset(offsetX);
        offsetZ = clampOffset(offsetZ);
        zoom = clampZoom(zoom);
    }

    public static int clampOffset(int value) {
        return Math.max(-MAX_OFFSET_BLOCKS, Math.min(MAX_OFFSET_BLOCKS, value));
    }

    public static double clampZoom(double value) {
        // NaN would pass through Math.max and Math.min unchanged, so non-finite input is reset
        // rather than clamped. For example, positive infinity gives a zoom of 1, not 32.
        if (!Double.isFinite(value)) {
            return DEFAULT.zoom();
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    public @NotNull TacticalMapViewState withOffset(double x, double z) {
        // Rounds each coordinate to the nearest block, with halves going up: 2.5 becomes 3 and
        // -2.5 becomes -2. The constructor then clamps the result, so 1500.4 ends up as 1000. The
        // current zoom is kept.
        return new TacticalMapViewState((int) Math.round(x), (int) Math.round(z), zoom);
    }

    public @NotNull TacticalMapViewState withZoom(double value) {
        return new TacticalMapViewState(offsetX, offsetZ, value);
    }
}
