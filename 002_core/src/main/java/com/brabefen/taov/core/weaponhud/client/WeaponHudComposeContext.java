/*
 * Pairs a source's context with the frame's shared sink for contribute.
 */
package com.brabefen.taov.core.weaponhud.client;

import org.jetbrains.annotations.NotNull;

public record WeaponHudComposeContext(
        @NotNull WeaponHudContext base,
        @NotNull WeaponHudFrameSink sink
) {
}
