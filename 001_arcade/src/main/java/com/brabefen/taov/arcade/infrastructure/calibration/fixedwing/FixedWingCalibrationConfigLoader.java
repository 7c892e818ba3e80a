/*
 * Builds a FixedWingCalibrationInput from one JSON config and the Lua mixer file it names. load
 * reads the config bytes once, fills an inertia matrix row by row, turns each flap entry into a
 * FixedWingFlapSpec while collecting the flap names, and then reads the mixer from a path resolved
 * against the config's directory. Both byte arrays are hashed exactly as read, so each digest
 * matches the text that was parsed. The returned input owns the mixer, and its close() stops that
 * mixer.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Reads an aircraft config for the offline report. The JSON file holds "mass", "center_of_mass"
 * [x,y,z], "inertia" as three rows about the centre of mass, "mixer" (a Lua file path relative to
 * the config) and "flaps": each with "name", "center" [x,y,z], "facing" (a block direction),
 * "lift" and "drag", and optional "axis_along_first_coordinate" (true), "tilt" (0),
 * "angle_offset" (0) and "legacy_aerodynamics" (true), the built-in fighter's values.
 */
public final class FixedWingCalibrationConfigLoader {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private FixedWingCalibrationConfigLoader() {
    }

    /** Malformed configs throw IllegalArgumentException (or the Lua mixer's own validation error). */
    public static FixedWingCalibrationInput load(Path config) throws IOException {
        // The raw bytes are kept because the same array is hashed at the end, so the config digest
        // covers exactly the bytes parsed here.
        byte[] configBytes = Files.readAllBytes(config);
        JsonObject root = JsonParser.parseString(new String(configBytes, StandardCharsets.UTF_8)).getAsJsonObject();
        // Each JSON row becomes one matrix row through setRow, so [[a,b,c],[d,e,f],[g,h,i]] reads
        // as written. A row that is not three numbers is rejected by vector.
        JsonArray inertiaRows = root.getAsJsonArray("inertia");
        Matrix3d inertia = new Matrix3d();
        for (int row = 0; row < 3; row++) {
            Vector3d values = vector(inertiaRows.get(row).getAsJsonArray());
            inertia.setRow(row, values.x, values.y, values.z);
        }
        List<FixedWingFlapSpec> flaps = new ArrayList<>();
        // The set keeps first-seen order and drops repeats. Two flaps both named "aileron" give
        // two specs but only one name for the mixer.
        Set<String> flapNames = new LinkedHashSet<>();
        for (var element : root.getAsJsonArray("flaps")) {
            JsonObject flap = element.getAsJsonObject();
            // Absent optional keys take the defaults. axis_along_first_coordinate and
            // legacy_aerodynamics read true unless explicitly false, and tilt and angle_offset
            // read 0.0. The arguments follow the spec's constructor order, with tilt and angle
            // offset placed before lift and drag.
            flaps.add(new FixedWingFlapSpec(
                    flap.get("name").getAsString(),
                    vector(flap.getAsJsonArray("center")),
                    new CompactFlapOrientation(
                            FixedWingBlockDirection.parse(flap.get("facing").getAsString()),
                            !flap.has("axis_along_first_coordinate") || flap.get("axis_along_first_coordinate").getAsBoolean()),
                    flap.has("tilt") ? flap.get("tilt").getAsDouble() : 0.0,
                    flap.has("angle_offset") ? flap.get("angle_offset").getAsDouble() : 0.0,
                    flap.get("lift").getAsDouble(),
                    flap.get("drag").getAsDouble(),
                    !flap.has("legacy_aerodynamics") || flap.get("legacy_aerodynamics").getAsBoolean()));
            flapNames.add(flap.get("name").getAsString());
        }
        FixedWingAircraftSpec aircraft = new FixedWingAircraftSpec(
                root.get("mass").getAsDouble(),
                vector(root.getAsJsonArray("center_of_mass")),
                inertia,
                flaps);
        // toAbsolutePath is needed because a bare relative path such as jet.json has no parent, so
        // getParent would return null. resolve returns an absolute mixer path unchanged and
        // otherwise places it beside the config: /cal/jet.json with "mix/jet.lua" reads
        // /cal/mix/jet.lua.
        Path mixerPath = config.toAbsolutePath().getParent().resolve(root.get("mixer").getAsString());
        byte[] mixerBytes = Files.readAllBytes(mixerPath);
        // Uses file names only, not full paths. The same text labels both the mixer and the
        // returned input.
        String description = "config " + config.getFileName() + " with mixer " + mixerPath.getFileName();
        // The mixer receives the deduplicated flap names in config order, along with the decoded
        // mixer source.
        FixedWingLuaMixer mixer = new FixedWingLuaMixer(new String(mixerBytes, StandardCharsets.UTF_8), flapNames, description);
        return new FixedWingCalibrationInput(aircraft, mixer, description, sha256(configBytes), sha256(mixerBytes));
    }

    /**
     * Accepts exactly three elements, so [1, 2] and a missing key (null) both throw
     * IllegalArgumentException. Each element must read as a double.
     */
    private static Vector3d vector(JsonArray values) {
        if (values == null || values.size() != 3) {
            throw new IllegalArgumentException("expected [x, y, z]");
        }
        return new Vector3d(values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble());
    }

    /**
     * Produces 64 lowercase hex characters. Every Java platform is required to provide SHA-256, so
     * the catch only wraps the checked exception.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
