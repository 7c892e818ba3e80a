// Stand-in for Minecraft's LevelRenderer: the level renderer handed to render-stage events; it renders nothing.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
