// Stand-in for Synaxis' LdLibPresetFactory: builds the standard parts of a Synaxis screen (root, tab header, pages, groups, tabs).
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Elements made with a registry argument are also put in it under their id. The root fills the
 * screen: a row of tabs on top, the background with its content area taking the rest; titles and
 * tabs are one line tall.
 */
public final class LdLibPresetFactory {
    /** One line of text (as tall as the seat linker's rows): titles, tabs and the settings screen's lines. */
    static final float LINE_HEIGHT = 13;
    private static final float TAB_WIDTH = 80;

    private LdLibPresetFactory() {
    }

    public static UIElement root() {
        return new UIElement().layout(layout -> layout.widthPercent(100).heightPercent(100));
    }

    public static UIElement tabHeader() {
        return new UIElement().layout(layout -> layout.flexDirection(FlexDirection.ROW).height(LINE_HEIGHT).flexShrink(0));
    }

    public static UIElement background() {
        return new UIElement().layout(layout -> layout.flexGrow(1));
    }

    public static UIElement contentArea() {
        return new UIElement().layout(layout -> layout.flexGrow(1));
    }

    public static UIElement page(String id, Map<String, UIElement> registry) {
        return register(id, new UIElement(), registry);
    }

    /** A group starts with its title line. */
    public static UIElement group(String id, Component title, Map<String, UIElement> registry) {
        UIElement group = register(id, new UIElement(), registry);
        Label label = new Label();
        label.setText(title);
        label.layout(layout -> layout.height(LINE_HEIGHT));
        group.addChild(label);
        return group;
    }

    public static Button tabButton(String id, Component text, int index, Map<String, UIElement> registry) {
        Button button = new Button();
        button.setText(text);
        button.layout(layout -> layout.width(TAB_WIDTH).height(LINE_HEIGHT));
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
