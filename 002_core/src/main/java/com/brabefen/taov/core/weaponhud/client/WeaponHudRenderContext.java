/*
 * Pairs a base HUD context with the GUI drawing target and partial tick.
 */
package com.brabefen.taov.core.weaponhud.client;

import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.NotNull;

public record WeaponHudRenderContext(
    @NotNull WeaponHudContext base,
    @NotNull GuiGraphics graphics,
    float partialTick
) {
}
