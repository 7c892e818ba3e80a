/*
 * Identifies a cannon battery by a body key and a slot key, trimmed, or defaulted when blank.
 * asKey() joins them as "body:slot", which toString() also returns.
 */
package com.brabefen.taov.core.cannon.identity;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public record CannonBatteryId(@NotNull String bodyKey, @NotNull String slotKey) {
    public CannonBatteryId {
        // Arguments must be non-null, because isBlank() is called before any null check.
        bodyKey = bodyKey.isBlank() ? "unknown_body" : bodyKey.trim();
        slotKey = slotKey.isBlank() ? "unnamed_battery" : slotKey.trim();
    }

    @NotNull
    public static CannonBatteryId of(String bodyKey, String slotKey) {
        return new CannonBatteryId(bodyKey, slotKey);
    }

    @NotNull
    public String asKey() {
        return bodyKey + ":" + slotKey;
    }

    @Override
    @NotNull
    public String toString() {
        return Objects.toString(asKey(), "unknown_body:unnamed_battery");
    }
}
