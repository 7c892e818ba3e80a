/*
 * Lets a JVM system property stop Veil's pack resource listener from watching files.
 */
package com.brabefen.taov.core.mixin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The target class is named by string, so a change in that class's binary name stops this mixin
 * from applying.
 */
@Mixin(targets = "foundry.veil.impl.resource.VeilResourceManagerImpl$PackResourceListener", remap = false)
public abstract class VeilPackResourceListenerMixin {

    /**
     * Boolean.getBoolean reads this as true only when the system property's value equals "true",
     * ignoring case; if it is absent or holds any other value, the watcher runs.
     */
    @Unique
    private static final String TAOV_CORE_DISABLE_VEIL_FILE_WATCHER_PROPERTY = "taov.disableVeilFileWatcher";

    /**
     * Replaces the watcher thread's start call in the listener constructor; when the property is
     * set, the thread is created but never started.
     */
    @Redirect(
        method = "<init>",
        at = @At(
            value = "INVOKE",
            target = "Ljava/lang/Thread;start()V"
        )
    )
    private void taovCore$maybeStartVeilFileWatcher(Thread thread) {
        if (!taovCore$disableVeilFileWatcher()) {
            thread.start();
        }
    }

    /**
     * When the property is set, no directory is registered with the watch service and null is
     * returned in place of a WatchKey.
     */
    @Redirect(
        method = "listen" ,
        at = @At(
            value = "INVOKE",
            target = "Ljava/nio/file/Path;register(Ljava/nio/file/WatchService;[Ljava/nio/file/WatchEvent$Kind;)Ljava/nio/file/WatchKey;"
        )
    )
    private WatchKey taovCore$maybeRegisterVeilWatchPath(
        Path path,
        WatchService watchService,
        WatchEvent.Kind<?>[] events
    ) throws IOException {
        if (taovCore$disableVeilFileWatcher()) {
            return null;
        }

        return path.register(watchService, events);
    }

    /**
     * The property is read on each call rather than cached, so both redirects see its value at the
     * moment they run.
     */
    @Unique
    private static boolean taovCore$disableVeilFileWatcher() {
        return Boolean.getBoolean(TAOV_CORE_DISABLE_VEIL_FILE_WATCHER_PROPERTY);
    }
}
