/*
 * Keeps at most one live presentation instance, chosen from the registry by the match summary in
 * the view store. Every public query first calls active. That method reuses the cached instance
 * when the match identity is unchanged, and otherwise closes the old instance and creates one for
 * the new identity. When there is no summary, it closes the instance. Queries fall back to empty
 * plans when no instance exists. Closing also clears body pose subscriptions, so they never
 * outlive the presentation that set them.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientComponentPlan;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventEnvelope;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.model.MatchSummaryView;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class ClientPresentationHost implements AutoCloseable {
    private final ClientPresentationRegistry registry;
    private final ArcadeClientServices services;
    /**
     * Set together with activeInstance and cleared together with it, so a non-null identity always
     * has an instance.
     */
    private ClientMatchIdentity activeIdentity;
    private ClientPresentationInstance activeInstance;
    /**
     * Remembered across rebuilds, so a newly created instance starts with the current screen
     * state.
     */
    private boolean mainScreenOpen;

    public ClientPresentationHost(ClientPresentationRegistry registry, ArcadeClientServices services) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.services = Objects.requireNonNull(services, "services");
    }

    public Optional<ClientPresentationInstance> active(ClientViewStore store) {
        Objects.requireNonNull(store, "store");
        Optional<ClientMatchIdentity> identity = store.value(CommonViewSlots.MATCH_SUMMARY)
                .map(ClientPresentationHost::identity);
        if (identity.isEmpty()) {
            closeActive();
            return Optional.empty();
        }
        ClientMatchIdentity next = identity.get();
        // Equality covers both match id and mode id, so a new match in the same mode still gets a
        // fresh instance.
        if (next.equals(activeIdentity) && activeInstance != null) {
            return Optional.of(activeInstance);
        }
        // The old instance is closed before the lookup. If the mode has no registered
        // presentation, none stays active, and later calls retry the lookup.
        closeActive();
        ClientMatchPresentation presentation = registry.find(next.matchModeId()).orElse(null);
        if (presentation == null) {
            return Optional.empty();
        }
        // The identity is recorded only after a successful lookup, so an unregistered mode leaves
        // it null.
        activeIdentity = next;
        activeInstance = presentation.create(new ClientPresentationContext(next, services));
        // Applies the remembered screen flag before the instance is first returned.
        activeInstance.setMainScreenOpen(mainScreenOpen);
        return Optional.of(activeInstance);
    }

    public ClientComponentPlan componentPlan(ClientViewStore store) {
        return active(store)
                .map(instance -> instance.componentPlan(store))
                .orElseGet(() -> new ClientComponentPlan(List.of()));
    }

    public MainScreenPlan mainScreenPlan(ClientViewStore store) {
        return active(store)
                .map(instance -> instance.mainScreenPlan(store))
                .orElseGet(MainScreenPlan::empty);
    }

    public HudPlan hudPlan(ClientViewStore store) {
        return active(store)
                .map(instance -> instance.hudPlan(store))
                .orElseGet(HudPlan::empty);
    }

    public void acceptUiEvent(ClientViewStore store, ClientUiEventEnvelope event) {
        active(store).ifPresent(instance -> instance.acceptUiEvent(event));
    }

    public void clientTick(ClientViewStore store) {
        active(store).ifPresent(instance -> instance.clientTick(store));
    }

    public void setMainScreenOpen(ClientViewStore store, boolean open) {
        // The flag is stored before active runs, so an instance created inside that call already
        // receives the new value.
        mainScreenOpen = open;
        active(store).ifPresent(instance -> instance.setMainScreenOpen(open));
    }

    public ArcadeClientServices services() {
        return services;
    }

    @Override
    public void close() {
        closeActive();
    }

    /**
     * Subscriptions are cleared even when there was no instance, so every call without a summary
     * clears them again.
     */
    private void closeActive() {
        if (activeInstance != null) {
            activeInstance.close();
        }
        activeInstance = null;
        activeIdentity = null;
        services.bodyPoses().clearSubscriptions();
    }

    private static ClientMatchIdentity identity(MatchSummaryView summary) {
        return new ClientMatchIdentity(summary.matchId(), summary.matchModeId());
    }
}
