// Stand-in for Shaolib's RaycastTraceChunk: a chunk column a raycast passed through.
package com.brabefen.shaolib.api.raycast;

public record RaycastTraceChunk(int chunkX, int chunkZ) {
}
