package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Parameters of the fire and hit marking tags: how long a map ping or outline lasts, and the
 * radius around the hit body within which players see a hit outline.
 */
public record TdmMarkerOptions(int ttlTicks, double radius) {
    // The defaults are the spot ping values of BodyMarkingProcessor.
    private static final int DEFAULT_TTL_TICKS = 200;
    private static final double DEFAULT_RADIUS = 48.0D;

    /**
     * A null object (a tag without params) gives the defaults. Each key falls back on its own, and
     * numbers out of range are clamped rather than rejected.
     */
    public static TdmMarkerOptions parse(JsonObject root) {
        return new TdmMarkerOptions(
                (int) number(root, "ttlTicks", DEFAULT_TTL_TICKS, 1, 1200),
                number(root, "radius", DEFAULT_RADIUS, 0.0D, 512.0D)
        );
    }

    private static double number(JsonObject root, String key, double fallback, double minimum, double maximum) {
        JsonElement element = root == null ? null : root.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            double value = element.getAsDouble();
            return Double.isFinite(value) ? Math.clamp(value, minimum, maximum) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
