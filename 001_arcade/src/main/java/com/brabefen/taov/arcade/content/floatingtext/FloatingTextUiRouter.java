/*
 * Chooses which screen to build: the full editor from FloatingTextUiRenderer on the client side,
 * otherwise FloatingTextServerShell's screen, built from the player alone.
 */
package com.brabefen.taov.arcade.content.floatingtext;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.world.entity.player.Player;

final class FloatingTextUiRouter {

    private FloatingTextUiRouter() {
    }

    static ModularUI render(FloatingTextBlockEntity blockEntity, Player player) {
        if (player.level().isClientSide()) {
            return FloatingTextUiRenderer.render(blockEntity, player);
        }
        return FloatingTextServerShell.render(player);
    }
}
