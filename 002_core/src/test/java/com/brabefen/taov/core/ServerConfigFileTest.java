package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** The server config lives in the world's serverconfig folder, and an edit of it is read on the next tick. */
class ServerConfigFileTest {
    @Test
    void aValueChangedInTheFileIsReadAndReported() throws IOException {
        Path file = CoreGame.HOST.server().getWorldPath(LevelResource.ROOT).resolve("serverconfig/taov_core-server.toml");
        String defaults = Files.readString(file);
        assertTrue(defaults.contains("mediumImpulseCoefficient = 1.0"), defaults);
        try {
            Files.writeString(file, defaults.replace("mediumImpulseCoefficient = 1.0", "mediumImpulseCoefficient = 2.5"));
            CoreGame.HOST.tick(1);
            String status = CoreGame.chat("/taov_core impact");
            assertTrue(status.contains("mediumImpulseCoefficient=2.5000"), status);
        } finally {
            Files.writeString(file, defaults);
            CoreGame.HOST.tick(1);
        }
    }
}
