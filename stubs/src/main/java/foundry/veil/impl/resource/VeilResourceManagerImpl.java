// Stand-in for Veil's resource manager: watches the folder packs' asset folders and, each frame, reloads what changed (logged; nothing is compiled).
package foundry.veil.impl.resource;

import com.mojang.logging.LogUtils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public final class VeilResourceManagerImpl {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Set<Path> changedFiles = ConcurrentHashMap.newKeySet();

    /** One listener over every folder under each folder pack's assets; packs in jars don't change. */
    public void watch(@NotNull List<Path> packRoots) throws IOException {
        PackResourceListener listener = new PackResourceListener();
        for (Path root : packRoots) {
            Path assets = root.resolve("assets");
            if (assets.getFileSystem() == FileSystems.getDefault() && Files.isDirectory(assets)) {
                try (Stream<Path> folders = Files.walk(assets)) {
                    for (Path folder : folders.filter(Files::isDirectory).toList()) {
                        listener.listen(folder);
                    }
                }
            }
        }
    }

    /** Called once a frame: the files changed since are reloaded. */
    public void reloadChanged() {
        if (!changedFiles.isEmpty()) {
            LOGGER.info("Reloading changed resources {}", changedFiles);
            changedFiles.clear();
        }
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
