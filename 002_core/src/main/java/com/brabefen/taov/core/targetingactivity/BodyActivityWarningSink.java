/*
 * Receiver of activity warnings that reports whether it accepted a warning at the given game tick.
 */
package com.brabefen.taov.core.targetingactivity;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface BodyActivityWarningSink {
    boolean notifyWarning(@NotNull BodyActivityWarning warning, long gameTick);
}
