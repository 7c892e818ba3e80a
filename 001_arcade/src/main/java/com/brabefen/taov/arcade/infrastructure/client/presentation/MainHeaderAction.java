/*
 * Immutable description of one main-screen header button: its label, width, active flag, visual
 * style and click callback. The compact constructor corrects the values as the record is built.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record MainHeaderAction(
        Component label,
        float width,
        boolean active,
        Style style,
        Runnable action
) {
    public MainHeaderAction {
        Objects.requireNonNull(label, "label");
        // Width has a floor of 24, so 10F becomes 24F while 40F stays 40F.
        width = Math.max(24F, width);
        // A null style falls back to DEFAULT instead of failing.
        style = style == null ? Style.DEFAULT : style;
        Objects.requireNonNull(action, "action");
    }

    public enum Style {
        DEFAULT,
        CONFIRM,
        REJECT
    }
}
