// Stand-in for NeoForge's GlStateBackup: the GL state RenderSystem saves and restores (nothing is drawn).
package net.neoforged.neoforge.client;

public final class GlStateBackup {
    public boolean depthEnabled;
    public boolean depthMask;
    public boolean cullEnabled;
}
