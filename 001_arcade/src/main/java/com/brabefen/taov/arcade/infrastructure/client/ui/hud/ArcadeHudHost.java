/*
 * Draws the arcade HUD for one frame: the seat optics and crosshair widget are drawn on every
 * call, then each renderer in the session's HUD plan runs in list order. All plan renderers share
 * a single context built from the session store and services.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.hud;

import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSession;
import com.brabefen.taov.arcade.infrastructure.client.presentation.HudPlan;
import com.brabefen.taov.arcade.infrastructure.client.presentation.HudRenderContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class ArcadeHudHost {

    private ArcadeHudHost() {
    }

    public static void render(GuiGraphics graphics, boolean scoreboardKeyDown, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        ArcadeSeatOpticsHudRenderer.render(minecraft, graphics, partialTick);
        ArcadeCrosshairWidgetRenderer.render(minecraft, graphics, partialTick);
        HudPlan plan = ArcadeClientSession.hudPlan();
        // An empty plan skips building the context; the optics and crosshair above have already
        // been drawn.
        if (plan.renderers().isEmpty()) {
            return;
        }
        HudRenderContext context = new HudRenderContext(minecraft, graphics, ArcadeClientSession.store(), ArcadeClientSession.services(), scoreboardKeyDown, partialTick);
        plan.renderers().forEach(renderer -> renderer.render(context));
    }
}
