// Stand-in for Minecraft's Screen: an open GUI screen with a title; renders nothing.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }
}
