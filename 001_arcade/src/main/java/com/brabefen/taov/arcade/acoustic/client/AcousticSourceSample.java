/*
 * Captures one sound source at a moment: a trimmed id and kind, position, velocity, named control
 * values and an energy figure. The constructor copies the vectors and the control map, so later
 * changes by the caller don't alter the sample, and it turns a non-finite energy into 0.
 */
package com.brabefen.taov.arcade.acoustic.client;

import java.util.Map;
import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record AcousticSourceSample(
        String id,
        String kind,
        Vector3dc position,
        Vector3dc velocity,
        Map<String, Double> controls,
        double energy
) {

    public AcousticSourceSample {
        id = requireText(id, "id");
        kind = requireText(kind, "kind");
        position = new Vector3d(Objects.requireNonNull(position, "position"));
        velocity = new Vector3d(Objects.requireNonNull(velocity, "velocity"));
        // Map.copyOf throws on null keys or values; a null map becomes empty.
        controls = Map.copyOf(controls == null ? Map.of() : controls);
        if (!Double.isFinite(energy)) {
            energy = 0.0;
        }
    }

    public double control(String name) {
        // Controls that are not present read as 0.0.
        return controls.getOrDefault(name, 0.0);
    }

    private static String requireText(String value, String field) {
        value = Objects.requireNonNull(value, field).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(field + " cannot be blank");
        }
        return value;
    }
}
