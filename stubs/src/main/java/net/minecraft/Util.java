// Stand-in for Minecraft's Util: the shared background executor.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    // Daemon threads so pending background work never keeps the program alive at exit.
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker-Background");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }
}
