// Stand-in for Minecraft's DefaultVertexFormat: the vertex formats the code names.
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * Element names only, without Minecraft's element types, sizes and offsets.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of("Position", "Color"));
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat(List.of("Position", "Color", "Normal"));
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat(List.of("Position", "Color", "UV2"));
    public static final VertexFormat BLOCK = new VertexFormat(List.of("Position", "Color", "UV0", "UV2", "Normal"));

    private DefaultVertexFormat() {
    }
}
