/*
 * Command side of one cannon battery: its id, current order and feedback, plus accepting orders,
 * clearing them and requesting a single shot.
 */
package com.brabefen.taov.core.cannon.api;

import com.brabefen.taov.core.cannon.feedback.CannonBatteryFeedback;
import com.brabefen.taov.core.cannon.identity.CannonBatteryId;
import com.brabefen.taov.core.cannon.order.CannonBatteryOrder;

import org.jetbrains.annotations.NotNull;

public interface CannonBatteryController {

    @NotNull
    CannonBatteryId id();

    @NotNull
    CannonBatteryOrder currentOrder();

    @NotNull
    CannonBatteryFeedback feedback();

    boolean acceptOrder(@NotNull CannonBatteryOrder order);

    void clearOrder(@NotNull String sourceTag);

    /**
     * Does nothing by default, so implementations that do not support on-demand fire can leave it
     * out.
     */
    default void requestFireOnce(@NotNull String sourceTag) {
    }
}
