// Stand-in for Minecraft's VertexFormat: the names of a vertex's elements and the primitive modes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(List<String> elements) {

    /** How consecutive vertices form primitives. */
    public enum Mode {
        QUADS,
        LINES
    }
}
