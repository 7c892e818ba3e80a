/*
 * Registers a single handler at priority 0 that turns each targeting activity event into a
 * fixed-appearance BodyActivityWarning. The warning is sent to the target body's cluster, and the
 * event is reported as taken.
 */
package com.brabefen.taov.weapons.content.infodisplayer;

import com.brabefen.taov.core.targetingactivity.BodyActivityWarning;
import com.brabefen.taov.core.targetingactivity.BodyActivityWarnings;
import com.brabefen.taov.core.targetingactivity.TargetingActivityEvent;
import com.brabefen.taov.core.targetingactivity.TargetingActivityHandler;
import com.brabefen.taov.core.targetingactivity.TargetingActivityHandlers;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.OptionalInt;

import org.jetbrains.annotations.NotNull;

/** Default handler that turns targeting activity into body-cluster warnings. */
public final class InfoDisplayerTargetingActivityHandler {
    public static final int PRIORITY = 0;
    /**
     * Checked and set inside a synchronized method, so repeated or concurrent register calls add
     * the handler only once.
     */
    private static boolean registered;

    private InfoDisplayerTargetingActivityHandler() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        TargetingActivityHandlers.register(
                TaovWeapons.id("info_displayer/default_warning"),
                PRIORITY,
                InfoDisplayerTargetingActivityHandler::handle);
    }

    @NotNull
    private static TargetingActivityHandler.Result handle(@NotNull TargetingActivityEvent event) {
        // Every warning uses the same constant size, colour and timing values, whatever the
        // source. Only the position, source type and severity come from the event.
        BodyActivityWarnings.notifyCluster(
                event.level(),
                event.targetBodyId(),
                new BodyActivityWarning(
                        event.sourcePosition(),
                        event.sourceType(),
                        event.severity(),
                        12,
                        0xFFFF3030,
                        OptionalInt.of(10),
                        40));
        // Claims every event unconditionally.
        return TargetingActivityHandler.Result.TAKEN;
    }
}
