package com.brabefen.taov.core;

import java.nio.file.Path;

import net.neoforged.fml.loading.HostLauncher;

/** One game per test run: TaovCore loaded by the host stand-in, as the start loads it. */
final class CoreGame {
    static final Path GAME_DIRECTORY = HostTesting.newGameDirectory("taov-core-game");
    static final HostLauncher HOST = HostLauncher.start(GAME_DIRECTORY, TaovCore.class);

    private CoreGame() {
    }

    /** Runs a chat command as the player and returns what was printed meanwhile (the replies). */
    static String chat(String line) {
        return HostTesting.printed(() -> HOST.command(line));
    }
}
