/*
 * Builds the bare server-side UI for the tactical map: a fixed-size column holding only a centred
 * title label. Whether the player is sneaking decides between the main variant and the config
 * variant. The router calls this only when the player's level is not client side; the full map
 * screens come from the client renderer. This shell still gives the server a ModularUI whose root
 * id, size and title follow the same sneak choice.
 */
package com.brabefen.taov.weapons.content.tacticalmap;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.ui.TaovWeaponUiStyles;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

final class TacticalMapServerShell {
    /**
     * Root sizes for the two variants, in layout units. The config shell is narrower and slightly
     * shorter than the main one.
     */
    private static final float MAIN_WIDTH = 304f;
    private static final float MAIN_HEIGHT = 206f;
    private static final float CONFIG_WIDTH = 242f;
    private static final float CONFIG_HEIGHT = 204f;
    private static final int TEXT_COLOR = 0x202020;

    private TacticalMapServerShell() {
    }

    @NotNull
    static ModularUI render(@NotNull TacticalMapBlockEntity blockEntity, @NotNull Player player) {
        // Holding shift selects the config variant. This is the same test the router uses on the
        // client to pick the config screen.
        boolean config = player.isShiftKeyDown();
        UIElement root = new UIElement()
            .setId(config ? "tactical_map_config_server_shell" : "tactical_map_server_shell")
            .layout(layout -> {
                layout.width(config ? CONFIG_WIDTH : MAIN_WIDTH);
                layout.height(config ? CONFIG_HEIGHT : MAIN_HEIGHT);
                layout.paddingAll(6f);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(5f);
            });
        // Applies the shared weapon UI styles to the root before the title label is added.
        TaovWeaponUiStyles.attach(root);
        root.addChild(shellLabel(config
            ? TaovWeapons.UI_TEXT.text("tactical_map.config.title")
            : TaovWeapons.UI_TEXT.text("tactical_map.title")));
        // Wraps the root together with the merged stylesheet, fetched through getStylesheetSafe,
        // and binds the UI to the player.
        return ModularUI.of(
            UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))),
            player
        );
    }

    @NotNull
    private static Label shellLabel(@NotNull Component text) {
        Label label = new Label();
        label.setText(text);
        label.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(18f);
        });
        // Adaptive width and height are off, so the text does not resize the full-width, 18-high
        // box. The text is centred on both axes inside it.
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textColor(TEXT_COLOR)
            .textShadow(false)
            .fontSize(8f)
            .textWrap(TextWrap.HOVER_ROLL)
            .textAlignHorizontal(Horizontal.CENTER)
            .textAlignVertical(Vertical.CENTER));
        return label;
    }
}
