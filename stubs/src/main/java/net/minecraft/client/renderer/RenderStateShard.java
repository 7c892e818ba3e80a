// Stand-in for Minecraft's RenderStateShard: a named piece of render state; setting it up changes nothing on a GPU.
package net.minecraft.client.renderer;

public class RenderStateShard {
    protected static final RenderStateShard POSITION_COLOR_SHADER = new RenderStateShard("position_color_shader", null, null);
    protected static final RenderStateShard NO_TEXTURE = new RenderStateShard("no_texture", null, null);
    protected static final RenderStateShard NO_TRANSPARENCY = new RenderStateShard("no_transparency", null, null);
    protected static final RenderStateShard NO_CULL = new RenderStateShard("no_cull", null, null);
    protected static final RenderStateShard NO_LIGHTMAP = new RenderStateShard("no_lightmap", null, null);
    protected static final RenderStateShard NO_OVERLAY = new RenderStateShard("no_overlay", null, null);
    protected static final RenderStateShard LEQUAL_DEPTH_TEST = new RenderStateShard("lequal_depth_test", null, null);
    protected static final RenderStateShard COLOR_DEPTH_WRITE = new RenderStateShard("color_depth_write", null, null);

    protected final String name;

    /** The setup and clear actions would change GPU state; nothing is drawn, so they are not kept. */
    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
