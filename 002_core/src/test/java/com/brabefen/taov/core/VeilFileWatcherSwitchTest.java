/*
 * Checks the system property switch on Veil's folder watching. reloadsAnEdit watches a fresh pack
 * folder, writes a file into it, then polls reloadChanged for the reload log line. The test
 * expects a reload when the property is absent and none when it is set.
 */
package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import foundry.veil.impl.resource.VeilResourceManagerImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class VeilFileWatcherSwitchTest {
    /** Woven, -Dtaov.disableVeilFileWatcher=true keeps Veil from watching a pack's folders; without it, an edit is reloaded. */
    @Test
    void theSwitchKeepsVeilFromSeeingEdits() throws IOException, InterruptedException {
        assertTrue(reloadsAnEdit());
        // The property is set only after the unswitched run has passed, and it is cleared in
        // finally so later code sees watching turned on.
        System.setProperty("taov.disableVeilFileWatcher", "true");
        try {
            assertFalse(reloadsAnEdit());
        } finally {
            System.clearProperty("taov.disableVeilFileWatcher");
        }
    }

    private static boolean reloadsAnEdit() throws IOException, InterruptedException {
        Path pack = HostTesting.newGameDirectory("veil-pack");
        Files.createDirectories(pack.resolve("assets/taov_core"));
        VeilResourceManagerImpl veil = new VeilResourceManagerImpl();
        veil.watch(List.of(pack));
        Files.writeString(pack.resolve("assets/taov_core/edited.json"), "{}");
        // Up to 20 polls 100 ms apart, about two seconds, for the watcher to notice the write.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            if (HostTesting.logged(veil::reloadChanged).contains("Reloading changed resources")) {
                return true;
            }
        }
        return false;
    }
}
