/*
 * Holds the CSS-like class names and the local stylesheet for the weapon UI. attach gives a root
 * element the ROOT class and the stylesheet, and setSelected adds or removes the SELECTED class
 * that switches a button's backgrounds.
 */
package com.brabefen.taov.weapons.content.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;

import org.jetbrains.annotations.NotNull;

public final class TaovWeaponUiStyles {
    public static final String ROOT = "__taov_weapon_ui_root__";
    public static final String WINDOW = "__taov_weapon_ui_window__";
    public static final String VALUE = "__taov_weapon_ui_value__";
    public static final String SELECTED = "__taov_weapon_ui_selected__";

    /**
     * The ROOT, WINDOW and VALUE selectors are written into this text by hand; only SELECTED is
     * joined in from its constant. Renaming one of the other constants therefore also needs an
     * edit here. Other code can use the same literal, as the telemetry list does with the value
     * class.
     */
    private static final String LSS =
            ".__taov_weapon_ui_root__ {\n" +
                    "  background: built-in(ui-ore:RECT);\n" +
                    "}\n\n" +

                    ".__taov_weapon_ui_window__ {\n" +
                    "  background: built-in(ui-ore:BORDER_7);\n" +
                    "}\n\n" +

                    ".__taov_weapon_ui_value__ {\n" +
                    "  background: built-in(ui-ore:RECT2);\n" +
                    "  padding-all: 2;\n" +
                    "  padding-top: 3;\n" +
                    "}\n\n" +

                    "button." + SELECTED + " {\n" +
                    "  base-background: built-in(ui-ore:BTN_DEFAULT_GREEN);\n" +
                    "  hover-background: built-in(ui-ore:BTN_PRESSED_GREEN);\n" +
                    "  pressed-background: built-in(ui-ore:BTN_PRESSED_GREEN) color(#dddddd);\n" +
                    "}\n";

    private TaovWeaponUiStyles() {
    }

    public static void attach(@NotNull UIElement root) {
        root.addClass(ROOT);
        // The stylesheet is added locally to the given root, not globally.
        root.addLocalStylesheet(LSS);
    }

    /**
     * Passing false removes the class and puts the button back on its default backgrounds.
     */
    public static void setSelected(@NotNull Button button, boolean selected) {
        if (selected) {
            button.addClass(SELECTED);
        } else {
            button.removeClass(SELECTED);
        }
    }
}
