/*
 * Runs the fixed-wing calibration report's command-line entry on a glider written into a temporary
 * directory and checks its CSV outputs. A Lua mixer and a JSON config that names it are written
 * side by side, main is called with the output directory and the config path, and the manifest and
 * the state-response table are read back. The manifest must record where the config came from, its
 * SHA-256 and sample aircraft and flap rows.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class FixedWingCalibrationReportTest {
    /** A two-flap glider of its own with a Lua mixer, as the report's command line takes them. */
    @Test
    void reportFromAnOwnConfigRecordsItAndWritesTheSweepCsv() throws Exception {
        Path directory = Files.createTempDirectory("fixed-wing");
        // The mixer turns pitch plus roll into the left flap and pitch minus roll into the right,
        // so the two flaps deflect apart on roll; yaw is read but unused.
        Files.writeString(directory.resolve("mixer.lua"), """
                return {
                  inputs = { pitch = "real", yaw = "real", roll = "real" },
                  outputs = { left = "real", right = "real" },
                  tick = function(i) return { left = i.pitch + i.roll, right = i.pitch - i.roll } end
                }
                """);
        Path config = Files.writeString(directory.resolve("glider.json"), """
                {"mass": 800, "center_of_mass": [0, 0, 0], "inertia": [[900, 0, 0], [0, 1200, 0], [0, 0, 500]], "mixer": "mixer.lua",
                 "flaps": [{"name": "left", "center": [-3, 0, -1], "facing": "up", "lift": 1.0, "drag": 0.1},
                           {"name": "right", "center": [3, 0, -1], "facing": "up", "lift": 1.0, "drag": 0.1}]}
                """);
        Path out = directory.resolve("out");

        // The output directory comes first, then the config path.
        FixedWingCalibrationReport.main(new String[] {out.toString(), config.toString()});

        List<String> manifest = Files.readAllLines(out.resolve("calibration_manifest.csv"));
        // The hash is taken over the file's exact bytes, so the manifest's config_sha256 must
        // match the file as written.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(config)));
        // Manifest rows have seven columns: kind, device, key, three numbers with nine decimals,
        // and a quoted text; inertia_row_1 holds the config's second row (0, 1200, 0), and right#1
        // is the second flap.
        assertTrue(manifest.containsAll(List.of(
                "model,,source,,,,\"config glider.json with mixer mixer.lua\"",
                "model,,config_sha256,,,,\"" + sha + "\"",
                "aircraft,,mass,800.000000000,,,",
                "aircraft,,inertia_row_1,0.000000000,1200.000000000,0.000000000,",
                "flap,right#1,device_name,,,,\"right\"")), String.join("\n", manifest));
        List<String> responses = Files.readAllLines(out.resolve("state_response.csv"));
        // More than one line means a header and at least one sweep row.
        assertTrue(responses.size() > 1);
        // Every row, header included, must split into 18 fields; split drops trailing empty
        // strings, so a row ending in empty fields would count short.
        responses.forEach(row -> assertEquals(18, row.split(",").length, row));
        // Without the extended flag only the plain outputs are written.
        assertFalse(Files.exists(out.resolve("braking_response.csv")));
    }
}
