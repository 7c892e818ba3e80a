/*
 * Gives access to a set of cannon batteries. It lists their views and feedback, looks up a single
 * battery by id, and issues orders, order clears and one-shot fire requests against that id.
 */
package com.brabefen.taov.core.cannon.api;

import com.brabefen.taov.core.cannon.feedback.CannonBatteryFeedback;
import com.brabefen.taov.core.cannon.identity.CannonBatteryId;
import com.brabefen.taov.core.cannon.order.CannonBatteryOrder;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface CannonBatteryArsenal {

    @NotNull
    List<CannonBatteryView> snapshot();

    @NotNull
    List<CannonBatteryFeedback> feedbackSnapshot();

    @NotNull
    Optional<CannonBatteryView> find(@NotNull CannonBatteryId id);

    @NotNull
    Optional<CannonBatteryFeedback> feedback(@NotNull CannonBatteryId id);

    boolean assign(@NotNull CannonBatteryId id, @NotNull CannonBatteryOrder order);

    void clear(@NotNull CannonBatteryId id, @NotNull String sourceTag);

    void requestFireOnce(@NotNull CannonBatteryId id, @NotNull String sourceTag);
}
