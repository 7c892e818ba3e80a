// Stand-in for Sable's BoundingBox3i: mutable integer block box, both corners inclusive.
package dev.ryanhcode.sable.companion.math;

/**
 * Integer block box whose set and expandTo change it in place and return it; equals and hashCode
 * go by the six corners, so any BoundingBox3ic with the same corners, an EMPTY-shaped one too, is
 * equal.
 */
public final class BoundingBox3i implements BoundingBox3ic {
    /** The "no blocks" box; compared by identity. */
    public static final BoundingBox3ic EMPTY = new BoundingBox3i(0, 0, 0, -1, -1, -1);

    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    public BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public BoundingBox3i(BoundingBox3ic other) {
        this(other.minX(), other.minY(), other.minZ(), other.maxX(), other.maxY(), other.maxZ());
    }

    public BoundingBox3i set(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        return this;
    }

    /** Grows the box to hold the block. */
    public BoundingBox3i expandTo(int x, int y, int z) {
        return set(Math.min(minX, x), Math.min(minY, y), Math.min(minZ, z), Math.max(maxX, x), Math.max(maxY, y), Math.max(maxZ, z));
    }

    @Override
    public int minX() {
        return minX;
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int minZ() {
        return minZ;
    }

    @Override
    public int maxX() {
        return maxX;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    @Override
    public int maxZ() {
        return maxZ;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox3ic other && minX == other.minX() && minY == other.minY() && minZ == other.minZ()
            && maxX == other.maxX() && maxY == other.maxY() && maxZ == other.maxZ();
    }

    @Override
    public int hashCode() {
        return ((((minX * 31 + minY) * 31 + minZ) * 31 + maxX) * 31 + maxY) * 31 + maxZ;
    }

    @Override
    public String toString() {
        return "BoundingBox3i[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
