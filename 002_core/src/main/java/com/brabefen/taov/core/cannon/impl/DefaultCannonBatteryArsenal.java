/*
 * Implements the battery arsenal over a supplier of battery handles, using each handle both as a
 * view and as a controller. Every public method resolves the supplier afresh through handles(), so
 * its result reflects the collection at that moment, and consecutive calls may see different
 * handles. Lookups and commands match by id and act only on the first match in the supplier's
 * order.
 */
package com.brabefen.taov.core.cannon.impl;

import com.brabefen.taov.core.cannon.api.CannonBatteryArsenal;
import com.brabefen.taov.core.cannon.api.CannonBatteryController;
import com.brabefen.taov.core.cannon.api.CannonBatteryHandle;
import com.brabefen.taov.core.cannon.api.CannonBatteryView;
import com.brabefen.taov.core.cannon.feedback.CannonBatteryFeedback;
import com.brabefen.taov.core.cannon.identity.CannonBatteryId;
import com.brabefen.taov.core.cannon.order.CannonBatteryOrder;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultCannonBatteryArsenal implements CannonBatteryArsenal {
    /**
     * Never null after construction; a null argument is replaced by a supplier of an empty list.
     */
    private final Supplier<? extends Collection<? extends CannonBatteryHandle>> handleSupplier;

    public DefaultCannonBatteryArsenal(@Nullable Supplier<? extends Collection<? extends CannonBatteryHandle>> handleSupplier) {
        this.handleSupplier = handleSupplier == null ? List::of : handleSupplier;
    }

    @NotNull
    protected List<CannonBatteryHandle> handles() {
        // Called once per public method; a null or empty result yields an empty list rather than
        // an exception.
        Collection<? extends CannonBatteryHandle> resolved = handleSupplier.get();
        if (resolved == null || resolved.isEmpty()) {
            return List.of();
        }
        // The immutable copy keeps iteration independent of later changes to the supplied
        // collection; List.copyOf rejects null elements with a NullPointerException.
        return List.copyOf(resolved);
    }

    @Override
    @NotNull
    public List<CannonBatteryView> snapshot() {
        return handles().stream()
                .map(view -> (CannonBatteryView) view)
                .toList();
    }

    @Override
    @NotNull
    public List<CannonBatteryFeedback> feedbackSnapshot() {
        return handles().stream()
                .map(CannonBatteryController::feedback)
                .toList();
    }

    @Override
    @NotNull
    public Optional<CannonBatteryView> find(@NotNull CannonBatteryId id) {
        return handles().stream()
                .filter(view -> view.id().equals(id))
                .map(view -> (CannonBatteryView) view)
                .findFirst();
    }

    @Override
    @NotNull
    public Optional<CannonBatteryFeedback> feedback(@NotNull CannonBatteryId id) {
        return handles().stream()
                .filter(view -> view.id().equals(id))
                .map(CannonBatteryController::feedback)
                .findFirst();
    }

    @Override
    public boolean assign(@NotNull CannonBatteryId id, @NotNull CannonBatteryOrder order) {
        // Returns the first matching controller's acceptOrder result, or false when no handle has
        // this id.
        for (CannonBatteryHandle controller : handles()) {
            if (controller.id().equals(id)) {
                return controller.acceptOrder(order);
            }
        }
        return false;
    }

    @Override
    public void clear(@NotNull CannonBatteryId id, @NotNull String reason) {
        // Clears only the first matching handle; an unknown id is ignored without any signal.
        for (CannonBatteryHandle controller : handles()) {
            if (controller.id().equals(id)) {
                controller.clearOrder(reason);
                return;
            }
        }
    }

    @Override
    public void requestFireOnce(@NotNull CannonBatteryId id, @NotNull String sourceTag) {
        // Follows the same first-match rule as clear; if no handle has this id, no request is
        // made.
        for (CannonBatteryHandle controller : handles()) {
            if (controller.id().equals(id)) {
                controller.requestFireOnce(sourceTag);
                return;
            }
        }
    }
}
