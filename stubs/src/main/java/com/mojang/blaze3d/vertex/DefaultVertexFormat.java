// Stand-in for Minecraft's DefaultVertexFormat: the vertex formats the code names.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of("Position", "Color"));

    private DefaultVertexFormat() {
    }
}
