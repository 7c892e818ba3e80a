// Stand-in for Minecraft's RenderType: a named vertex format, primitive mode and set of state shards.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

public class RenderType extends RenderStateShard {
    private static final RenderType SOLID = simple("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    private static final RenderType LINES = simple("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES);
    private static final RenderType DEBUG_QUADS = simple("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    private static final RenderType TEXT_BACKGROUND = simple("text_background", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS);
    private static final RenderType LIGHTNING = simple("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final CompositeState state;

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        super(name, null, null);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.state = state;
    }

    /**
     * The affectsCrumbling and sortOnUpload flags are dropped in this stub, while Minecraft's
     * RenderType keeps them for crumbling overlays and vertex sorting on upload.
     */
    public static RenderType create(
            String name,
            VertexFormat format,
            VertexFormat.Mode mode,
            int bufferSize,
            boolean affectsCrumbling,
            boolean sortOnUpload,
            CompositeState state
    ) {
        return new RenderType(name, format, mode, bufferSize, state);
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType textBackground() {
        return TEXT_BACKGROUND;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    /**
     * The built-in types here carry no shards and a 256 buffer size, unlike Minecraft's, which set
     * their own shader, texture and other states.
     */
    private static RenderType simple(String name, VertexFormat format, VertexFormat.Mode mode) {
        return new RenderType(name, format, mode, 256, CompositeState.builder().createCompositeState(false));
    }

    /** The shards a render type sets up, in the order they were given. */
    public record CompositeState(List<RenderStateShard> shards, boolean outline) {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            /**
             * Each setter appends here, so setting one kind of state twice keeps both shards,
             * whereas Minecraft's builder keeps only the last one of each kind.
             */
            private Builder add(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public Builder setShaderState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setTextureState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setTransparencyState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setCullState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setLightmapState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setOverlayState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setDepthTestState(RenderStateShard shard) {
                return add(shard);
            }

            public Builder setWriteMaskState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(List.copyOf(shards), outline);
            }
        }
    }
}
