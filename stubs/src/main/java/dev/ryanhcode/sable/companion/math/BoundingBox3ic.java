// Stand-in for Sable's BoundingBox3ic: read-only integer block box, both corners inclusive.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    /** Blocks inside; 0 for an inverted box. */
    default long volume() {
        if (maxX() < minX() || maxY() < minY() || maxZ() < minZ()) {
            return 0L;
        }
        return (long) (maxX() - minX() + 1) * (maxY() - minY() + 1) * (maxZ() - minZ() + 1);
    }

    default boolean contains(int x, int y, int z) {
        return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
    }
}
