// Stand-in for Synaxis' LdLibPresetFactory: builds the standard parts of a Synaxis screen (root, tab header, pages, groups, tabs).
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import java.util.Map;

import net.minecraft.network.chat.Component;

/** Elements made with a registry argument are also put in it under their id. */
public final class LdLibPresetFactory {
    private LdLibPresetFactory() {
    }

    public static UIElement root() {
        return new UIElement();
    }

    public static UIElement tabHeader() {
        return new UIElement();
    }

    public static UIElement background() {
        return new UIElement();
    }

    public static UIElement contentArea() {
        return new UIElement();
    }

    public static UIElement page(String id, Map<String, UIElement> registry) {
        return register(id, new UIElement(), registry);
    }

    /** A group starts with its title line. */
    public static UIElement group(String id, Component title, Map<String, UIElement> registry) {
        UIElement group = register(id, new UIElement(), registry);
        Label label = new Label();
        label.setText(title);
        group.addChild(label);
        return group;
    }

    public static Button tabButton(String id, Component text, int index, Map<String, UIElement> registry) {
        Button button = new Button();
        button.setText(text);
        return register(id, button, registry);
    }

    public static void styleTabButton(Button button, boolean selected) {
        SynaxisGuiTextures texture = selected ? SynaxisGuiTextures.TAB_SELECTED : SynaxisGuiTextures.TAB;
        button.buttonStyle(style -> style.baseTexture(texture.texture()));
    }

    private static <E extends UIElement> E register(String id, E element, Map<String, UIElement> registry) {
        element.setId(id);
        registry.put(id, element);
        return element;
    }
}
