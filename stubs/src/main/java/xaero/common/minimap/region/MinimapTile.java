// Stand-in for Xaero's MinimapTile: the colours of one 16×16-block tile, per detail level.
package xaero.common.minimap.region;

public final class MinimapTile {
    private static final int SIDE = 16;

    private final int[][] red;
    private final int[][] green;
    private final int[][] blue;
    private boolean terrain;

    public MinimapTile(int levels) {
        red = new int[levels][SIDE * SIDE];
        green = new int[levels][SIDE * SIDE];
        blue = new int[levels][SIDE * SIDE];
    }

    public boolean hasTerrain() {
        return terrain;
    }

    /** Writing a pixel marks the tile as holding terrain. */
    public void setColor(int level, int x, int z, int red, int green, int blue) {
        this.red[level][z * SIDE + x] = red;
        this.green[level][z * SIDE + x] = green;
        this.blue[level][z * SIDE + x] = blue;
        terrain = true;
    }

    public int getRed(int level, int x, int z) {
        return red[level][z * SIDE + x];
    }

    public int getGreen(int level, int x, int z) {
        return green[level][z * SIDE + x];
    }

    public int getBlue(int level, int x, int z) {
        return blue[level][z * SIDE + x];
    }
}
