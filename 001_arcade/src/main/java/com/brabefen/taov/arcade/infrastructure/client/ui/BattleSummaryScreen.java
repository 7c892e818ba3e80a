/*
 * Shows the battle-result screen on the client and tracks it in a static field. open builds a
 * title from the notice's scoreboard and displays a ModularUI summary. close and isOpen compare
 * against the stored screen. The per-tick tick call forgets that screen once another screen has
 * replaced it, so a later close does not clear an unrelated screen.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.client.ui.screen.TdmLikeScoreboardOverlay;
import com.brabefen.taov.arcade.runtime.match.mode.common.BattleSummaryNotice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class BattleSummaryScreen {
    /**
     * Holds the summary screen while it is shown; it is reset to null by close or by tick once the
     * screen is replaced.
     */
    private static net.minecraft.client.gui.screens.Screen currentScreen;

    private BattleSummaryScreen() {
    }

    public static void open(BattleSummaryNotice notice) {
        Minecraft minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        if (player == null) {
            return;
        }
        // The title names the team whose id equals winnerTeamId. If the winner is team A and A is
        // listed, the winner text gets A's display name. With no winner, or no listed team
        // matching it, the ended text is used.
        Component title = notice.scoreboard().winnerTeamId()
                .flatMap(winner -> notice.scoreboard().teams().stream()
                        .filter(team -> team.teamId().equals(winner))
                        .map(team -> TaovArcade.UI_TEXT.text("battle_summary.title.winner", team.displayName()))
                        .findFirst())
                .orElseGet(() -> TaovArcade.UI_TEXT.text("battle_summary.title.ended"));
        currentScreen = new ResultScreen(TdmLikeScoreboardOverlay.buildSummary(player, notice.scoreboard(), title), title);
        minecraft.setScreen(currentScreen);
    }

    public static void close() {
        if (currentScreen != null) {
            currentScreen = null;
            Minecraft.getInstance().setScreen(null);
        }
    }

    public static boolean isOpen(net.minecraft.client.gui.screens.Screen screen) {
        // The null check keeps isOpen(null) false even while currentScreen is also null.
        return screen != null && screen == currentScreen;
    }

    public static void tick(net.minecraft.client.gui.screens.Screen screen) {
        // Only the reference is dropped here; the screen that replaced it is left alone.
        if (currentScreen != null && screen != currentScreen) {
            currentScreen = null;
        }
    }

    private static final class ResultScreen extends ModularUIScreen {
        private ResultScreen(ModularUI ui, Component title) {
            super(ui, title);
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // X goes through close() so the static field is cleared as well; other keys keep the
            // default screen handling.
            if (keyCode == GLFW.GLFW_KEY_X) {
                BattleSummaryScreen.close();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
    }
}
