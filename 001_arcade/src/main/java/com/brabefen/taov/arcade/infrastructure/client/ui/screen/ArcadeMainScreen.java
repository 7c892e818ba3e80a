/*
 * Opens the arcade main menu as a ModularUI screen and keeps the session's main-screen-open flag
 * matched to whether that screen is the active one. tick must be called with the current screen so
 * the flag is cleared when another screen, or none, replaces it without close() being called.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.screen;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public final class ArcadeMainScreen {

    private static Screen currentScreen;

    private ArcadeMainScreen() {
    }

    public static void open() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Without a local player no screen opens, and the session flag is left unchanged.
        if (player == null) {
            return;
        }

        currentScreen = new ModularUIScreen(
            ArcadeMainUiRenderer.render(player),
            TaovArcade.UI_TEXT.text("main.title")
        );
        ArcadeClientSession.setMainScreenOpen(true);
        minecraft.setScreen(currentScreen);
    }

    public static void close() {
        ArcadeClientSession.setMainScreenOpen(false);
        currentScreen = null;
        Minecraft.getInstance().setScreen(null);
    }

    public static void tick(Screen screen) {
        // Identity comparison: any other screen, including null, counts as closed.
        if (currentScreen != null && screen != currentScreen) {
            ArcadeClientSession.setMainScreenOpen(false);
            currentScreen = null;
        }
    }

    public static boolean isOpen(Screen screen) {
        return screen != null && screen == currentScreen;
    }
}
