// Stand-in for Minecraft's RenderType: a named vertex format, primitive mode and set of state shards.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

public class RenderType extends RenderStateShard {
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

    /** The shards a render type sets up, in the order they were given. */
    public record CompositeState(List<RenderStateShard> shards, boolean outline) {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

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
