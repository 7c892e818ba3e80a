// Stand-in for Minecraft's SectionPos: a 16x16x16 section coordinate and the block/section conversions.
package net.minecraft.core;

/**
 * asLong reuses BlockPos.asLong, whereas Minecraft packs sections with their own bit layout, so
 * the longs need not match the game's.
 */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int blockToSectionCoord(double block) {
        return (int) Math.floor(block) >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static int sectionToBlockCoord(int section, int offset) {
        return (section << 4) + offset;
    }

    public int x() {
        return getX();
    }

    public int y() {
        return getY();
    }

    public int z() {
        return getZ();
    }

    public BlockPos origin() {
        return new BlockPos(sectionToBlockCoord(getX()), sectionToBlockCoord(getY()), sectionToBlockCoord(getZ()));
    }

    public long asLong() {
        return BlockPos.asLong(getX(), getY(), getZ());
    }
}
