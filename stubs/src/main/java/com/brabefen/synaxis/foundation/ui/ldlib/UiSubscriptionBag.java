// Stand-in for Synaxis' UiSubscriptionBag: the state listeners of one screen, closed together when the screen goes.
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.brabefen.synaxis.foundation.state.StateSubscription;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class UiSubscriptionBag implements StateSubscription {
    private static final Map<UIElement, UiSubscriptionBag> BAGS = new WeakHashMap<>();

    private final List<StateSubscription> subscriptions = new ArrayList<>();

    /** The root's bag, made on first request. */
    public static synchronized UiSubscriptionBag attachTo(UIElement root) {
        return BAGS.computeIfAbsent(root, ignored -> new UiSubscriptionBag());
    }

    public synchronized <S extends StateSubscription> S add(S subscription) {
        subscriptions.add(subscription);
        return subscription;
    }

    @Override
    public synchronized void close() {
        subscriptions.forEach(StateSubscription::close);
        subscriptions.clear();
    }
}
