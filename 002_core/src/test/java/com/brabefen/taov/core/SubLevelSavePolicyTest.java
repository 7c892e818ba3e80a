/*
 * Sets the server config's saving mode to SHUTDOWN_ONLY by editing its TOML file, then compares
 * what two saves log. The unflushed save must not log the held sub-level line, while the flushed
 * save must. The original file text is written back in finally.
 */
package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

class SubLevelSavePolicyTest {
    /** Woven, SHUTDOWN_ONLY keeps an autosave from saving the held sub-levels, while a flushed save still does. */
    @Test
    void shutdownOnlySkipsAutosavesButNotFlushedSaves() throws IOException {
        Path file = CoreGame.HOST.server().getWorldPath(LevelResource.ROOT).resolve("serverconfig/taov_core-server.toml");
        String defaults = Files.readString(file);
        try {
            Files.writeString(file, defaults.replace("savingMode = \"VANILLA\"", "savingMode = \"SHUTDOWN_ONLY\""));
            // A tick follows each write to the file, so the changed or restored config is in
            // effect before the next save or test.
            CoreGame.HOST.tick(1);
            assertFalse(HostTesting.logged(() -> CoreGame.HOST.server().saveAllChunks(false)).contains("Saved 0 held sub-levels"));
            assertTrue(HostTesting.logged(() -> CoreGame.HOST.server().saveAllChunks(true)).contains("Saved 0 held sub-levels"));
        } finally {
            Files.writeString(file, defaults);
            CoreGame.HOST.tick(1);
        }
    }
}
