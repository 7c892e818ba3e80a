/*
 * Picks the tactical map UI by side. On the client, sneaking opens the config screen and otherwise
 * the main screen. The server always gets the shell, which makes its own sneak check to pick its
 * size and title.
 */
package com.brabefen.taov.weapons.content.tacticalmap;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public final class TacticalMapUiRouter {
    private TacticalMapUiRouter() {
    }

    @NotNull
    public static ModularUI render(@NotNull TacticalMapBlockEntity blockEntity, @NotNull Player player) {
        if (player.level().isClientSide()) {
            if (player.isShiftKeyDown()) {
                return TacticalMapUiRenderer.renderConfig(blockEntity, player);
            }
            return TacticalMapUiRenderer.renderMain(blockEntity, player);
        }
        return TacticalMapServerShell.render(blockEntity, player);
    }
}
