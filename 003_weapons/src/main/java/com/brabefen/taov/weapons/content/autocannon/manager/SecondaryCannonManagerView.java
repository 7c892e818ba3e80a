/*
 * Immutable snapshot of what the manager screen shows: a session token, a cache key, the
 * controller rows and an optional blacklist view. The compact constructors replace null strings
 * and lists with defaults and copy lists with List.copyOf. Readers therefore get unmodifiable
 * lists, and a list containing a null element is rejected with a NullPointerException.
 */
package com.brabefen.taov.weapons.content.autocannon.manager;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record SecondaryCannonManagerView(
        @NotNull UUID token,
        @NotNull String cacheKey,
        @NotNull List<ControllerRow> controllers,
        @Nullable BlacklistView blacklist
) {

    public SecondaryCannonManagerView {
        cacheKey = cacheKey == null ? "" : cacheKey;
        controllers = controllers == null ? List.of() : List.copyOf(controllers);
    }

    public record ControllerRow(@NotNull UUID id, @NotNull String deviceName, boolean online) {
        public ControllerRow {
            deviceName = deviceName == null ? "" : deviceName;
        }
    }

    public record BlacklistView(
            @NotNull UUID controllerId,
            long revision,
            long targetRevision,
            @NotNull String currentKind,
            @NotNull List<BlacklistRow> entries
    ) {
        public BlacklistView {
            // The default "none" is not "provider", so the renderer hides the Ignore and Locate
            // buttons for it.
            currentKind = currentKind == null ? "none" : currentKind;
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    public record BlacklistRow(long serial, @NotNull String status) {
        public BlacklistRow {
            // The default "unchecked" is not "live", so the renderer shows no Locate button for
            // such entries.
            status = status == null ? "unchecked" : status;
        }
    }
}
