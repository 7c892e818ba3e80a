/*
 * Debug renderers' view of the client store; the store must be non-null and value() delegates to
 * it.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.debug;

import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;
import com.brabefen.taov.arcade.runtime.view.ViewSlotKey;

import java.util.Objects;
import java.util.Optional;

public record ArcadeDebugUiContext(
        ClientViewStore store
) {

    public ArcadeDebugUiContext {
        Objects.requireNonNull(store, "store");
    }

    public <T> Optional<T> value(ViewSlotKey<T> key) {
        return store.value(key);
    }
}
