/*
 * The per-frame inputs handed to HUD renderers: client, graphics, view store, services, whether
 * the scoreboard key is held, and the partial tick. The four object components are checked for
 * null, and the two primitives need no check.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public record HudRenderContext(
        Minecraft minecraft,
        GuiGraphics graphics,
        ClientViewStore store,
        ArcadeClientServices services,
        boolean scoreboardKeyDown,
        float partialTick
) {
    public HudRenderContext {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(graphics, "graphics");
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(services, "services");
    }
}
