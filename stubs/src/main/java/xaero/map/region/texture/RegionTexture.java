// Stand-in for Xaero's RegionTexture: one 64×64 map texture, its pixels in a direct buffer (4 bytes each: alpha low, then red, green, blue).
package xaero.map.region.texture;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/** T is the texture kind of the region type in the real API; unused here. */
public class RegionTexture<T> {
    private final ByteBuffer colorBuffer = ByteBuffer.allocateDirect(64 * 64 * 4);

    public @NotNull ByteBuffer getDirectColorBuffer() {
        return colorBuffer;
    }
}
