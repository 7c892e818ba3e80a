/*
 * Lists the seat ballistics models, of which there is only one, each paired with the name that
 * StringRepresentable serializers write for it.
 */
package com.brabefen.taov.arcade.content.mount;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;

public enum SeatBallisticsKind implements StringRepresentable {
    DAMPED_PARABOLA("damped_parabola");

    private final String serializedName;

    SeatBallisticsKind(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    @NotNull
    public String getSerializedName() {
        return serializedName;
    }
}
