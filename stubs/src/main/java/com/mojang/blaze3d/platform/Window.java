// Stand-in for Mojang's Window: a game window's framebuffer size and GUI scale; no real window is opened.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    /** The size in GUI pixels, rounded up as the game does. */
    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
