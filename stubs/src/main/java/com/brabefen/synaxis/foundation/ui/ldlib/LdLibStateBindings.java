// Stand-in for Synaxis' LdLibStateBindings: follows a state field from a screen, starting with its current value.
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.state.StateKey;

import java.util.function.Consumer;

public final class LdLibStateBindings {
    private LdLibStateBindings() {
    }

    public static <T> void observe(UiSubscriptionBag subscriptions, NetworkBlockEntityAccess blockEntity, StateKey<T> key, Consumer<? super T> listener) {
        subscriptions.add(blockEntity.state().listen(key, listener, true));
    }
}
