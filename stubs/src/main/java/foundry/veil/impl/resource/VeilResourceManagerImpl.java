// Stand-in for Veil's resource manager: watches resource-pack folders and records which files changed, so shaders could be reloaded.
package foundry.veil.impl.resource;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public final class VeilResourceManagerImpl {
    private final Set<Path> changedFiles = ConcurrentHashMap.newKeySet();

    public @NotNull Set<Path> changedFiles() {
        return changedFiles;
    }

    /**
     * One watcher thread per pack. Core's mixin hooks the thread start in the constructor and the
     * path registration in listen, so both calls must stay here.
     */
    public final class PackResourceListener implements Closeable {
        private final WatchService watchService;
        private final Map<WatchKey, Path> folders = new ConcurrentHashMap<>();

        PackResourceListener() throws IOException {
            watchService = FileSystems.getDefault().newWatchService();
            Thread thread = new Thread(this::run, "Veil File Watcher");
            thread.setDaemon(true);
            thread.start();
        }

        public void listen(@NotNull Path folder) throws IOException {
            WatchKey key = folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
            // A null key means registration was skipped.
            if (key != null) {
                folders.put(key, folder);
            }
        }

        private void run() {
            try {
                while (true) {
                    WatchKey key = watchService.take();
                    Path folder = folders.get(key);
                    for (WatchEvent<?> event : key.pollEvents()) {
                        if (folder != null && event.context() instanceof Path file) {
                            changedFiles.add(folder.resolve(file));
                        }
                    }
                    key.reset();
                }
            } catch (InterruptedException | ClosedWatchServiceException ignored) {
                // Closed: the thread ends.
            }
        }

        @Override
        public void close() throws IOException {
            watchService.close();
        }
    }
}
