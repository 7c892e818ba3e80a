/*
 * Holds the client's copy of the open manager session and the UI caches for each session key.
 * accept() stores each view and remembers, per cache key, which controller's blacklist was open,
 * so a later view without a blacklist can reopen it. version rises on every change, so readers can
 * compare it to notice updates. closeSession drops only the view, while clearAll also empties the
 * caches.
 */
package com.brabefen.taov.weapons.content.autocannon.manager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SecondaryCannonManagerClientState {
    /**
     * Keyed by the view's cacheKey. Entries last until clearAll, so scroll positions and the
     * selection survive closing and reopening the screen.
     */
    private static final Map<String, Cache> CACHES = new LinkedHashMap<>();
    private static @Nullable SecondaryCannonManagerView view;
    private static long version;

    private SecondaryCannonManagerClientState() {
    }

    public static void accept(@NotNull SecondaryCannonManagerView next) {
        var cache = CACHES.computeIfAbsent(next.cacheKey(), ignored -> new Cache());
        if (next.blacklist() != null) {
            cache.selectedController = next.blacklist().controllerId();
            cache.lastBlacklist = next.blacklist();
            cache.restoredOverlayNeedsOpen = false;
            view = next;
        } else if (cache.selectedController != null
                && cache.lastBlacklist != null
                && next.controllers().stream().anyMatch(row -> row.id().equals(cache.selectedController))) {
            // Reopen the previously selected controller's blacklist while it is still listed.
            view = new SecondaryCannonManagerView(next.token(), next.cacheKey(), next.controllers(), cache.lastBlacklist);
            cache.restoredOverlayNeedsOpen = true;
        } else {
            // Otherwise the selection is forgotten, for example when the selected controller has
            // left the list.
            cache.selectedController = null;
            cache.lastBlacklist = null;
            cache.restoredOverlayNeedsOpen = false;
            view = next;
        }
        version++;
    }

    public static @Nullable SecondaryCannonManagerView view() {
        return view;
    }

    public static long version() {
        return version;
    }

    public static @NotNull Cache cache() {
        // With no active view, a throwaway Cache is returned, so writes to it are lost.
        return view == null ? new Cache() : CACHES.computeIfAbsent(view.cacheKey(), ignored -> new Cache());
    }

    public static void closeSession() {
        view = null;
        version++;
    }

    public static void clearAll() {
        view = null;
        CACHES.clear();
        version++;
    }

    public static final class Cache {
        public float controllerScroll;
        public float blacklistScroll;
        public @Nullable UUID selectedController;
        public @Nullable SecondaryCannonManagerView.BlacklistView lastBlacklist;
        public boolean restoredOverlayNeedsOpen;
    }
}
