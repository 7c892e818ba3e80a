package com.brabefen.taov.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.HostLauncher;

/** One game per test run: TaovCore loaded by the host stand-in, as the start loads it. */
final class CoreGame {
    static final Path GAME_DIRECTORY = createGameDirectory();
    static final HostLauncher HOST = HostLauncher.start(GAME_DIRECTORY, TaovCore.class);

    private CoreGame() {
    }

    /** Runs a chat command as the player and returns what was printed meanwhile (the replies). */
    static String chat(String line) {
        return printed(() -> HOST.command(line));
    }

    static synchronized String printed(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private static Path createGameDirectory() {
        try {
            return Files.createTempDirectory("taov-core-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
