// Stand-in for Minecraft's VertexSorting: how translucent quads would be ordered before upload.
package com.mojang.blaze3d.vertex;

public enum VertexSorting {
    DISTANCE_TO_ORIGIN
}
