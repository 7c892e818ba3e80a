/*
 * Receives a titled notification placed at world X/Z, with color, radius and integer state.
 */
package com.brabefen.taov.core.foundation.map;

import org.jetbrains.annotations.NotNull;

public interface MapNotificationReceiver {
    void notifyUser(
            @NotNull String title,
            double worldX,
            double worldZ,
            int color,
            double radius,
            int state);
}
