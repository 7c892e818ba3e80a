/*
 * Builds a fixed-size settings window for a player: a 280 by 250 root laid out as a column with 6
 * units of padding. A local stylesheet styles it, and the result is wrapped in a ModularUI that
 * also loads the merged ore stylesheet. Only the root class is applied in this method; the panel
 * and field classes are defined in the same sheet but not used here.
 */
package com.brabefen.taov.arcade.content.floatingtext;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

import net.minecraft.world.entity.player.Player;

final class FloatingTextServerShell {
    /**
     * No instances; only the static render is used.
     */
    private FloatingTextServerShell() {
    }

    static ModularUI render(Player player) {
        UIElement root = new UIElement()
                .setId("floating_text_server_shell")
                .layout(layout -> {
                    layout.width(280.0F);
                    layout.height(250.0F);
                    layout.paddingAll(6.0F);
                    layout.flexDirection(FlexDirection.COLUMN);
                });
        root.addClass("__floating_text_root__");
        root.addLocalStylesheet("""
                .__floating_text_root__ {
                  background: built-in(ui-ore:BORDER_7);
                }

                .__floating_text_panel__ {
                  background: built-in(ui-ore:RECT2);
                  padding-all: 4;
                }

                .__floating_text_field__ {
                  background: built-in(ui-ore:RECT2);
                  padding-all: 2;
                }
                """);
        // The shared merged ore stylesheet is passed together with the root, alongside the root's
        // local sheet.
        return ModularUI.of(UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))), player);
    }
}
