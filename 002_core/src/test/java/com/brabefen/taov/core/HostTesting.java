package com.brabefen.taov.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/** What every part's tests need around the host stand-in; the arcade and weapons tests get it from core's test jar. */
public final class HostTesting {
    private HostTesting() {
    }

    /** Runs the action and returns what was printed meanwhile (chat replies and action-bar lines). */
    public static synchronized String printed(Runnable action) {
        return captured(action, System.out, System::setOut);
    }

    /** Runs the action and returns what was logged meanwhile (the log goes to standard error). */
    public static synchronized String logged(Runnable action) {
        return captured(action, System.err, System::setErr);
    }

    private static String captured(Runnable action, PrintStream original, Consumer<PrintStream> redirect) {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        redirect.accept(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            redirect.accept(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    public static Path newGameDirectory(String name) {
        try {
            return Files.createTempDirectory(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
