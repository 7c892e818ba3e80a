// Stand-in for Synaxis' SynaxisGuiTextures: the GUI sprites Synaxis ships, by name.
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ResourceTexture;

import net.minecraft.resources.ResourceLocation;

public enum SynaxisGuiTextures {
    SMALL_BUTTON_YES("small_button_yes"),
    SMALL_BUTTON_YES_PRESSED("small_button_yes_pressed"),
    SMALL_BUTTON_NO("small_button_no"),
    SMALL_BUTTON_NO_PRESSED("small_button_no_pressed"),
    SELECTOR_BACKGROUND("selector_background"),
    SELECTOR_FOCUS_OVERLAY("selector_focus_overlay"),
    TAB("tab"),
    TAB_SELECTED("tab_selected"),
    BACKGROUND("background");

    private final ResourceLocation location;

    SynaxisGuiTextures(String name) {
        this.location = ResourceLocation.fromNamespaceAndPath("synaxis", "textures/gui/" + name + ".png");
    }

    public ResourceLocation location() {
        return location;
    }

    public IGuiTexture texture() {
        return new ResourceTexture(location);
    }

    public static IGuiTexture selectorBackground() {
        return SELECTOR_BACKGROUND.texture();
    }

    public static IGuiTexture selectorFocusOverlay() {
        return SELECTOR_FOCUS_OVERLAY.texture();
    }
}
