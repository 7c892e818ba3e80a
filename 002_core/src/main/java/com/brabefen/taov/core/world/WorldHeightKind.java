/*
 * Names the two height queries that WorldAccess accepts. Each constant records whether fluid
 * surfaces count, and LevelWorldAccess.heightmapType turns it into a Minecraft heightmap.
 */
package com.brabefen.taov.core.world;

/** 世界高度图的语义入口，隐藏 Minecraft 的具体 Heightmap 选择。 */
public enum WorldHeightKind {
    /** 包含液面的最高表面。 */
    SURFACE_INCLUDING_FLUIDS(true),
    /** 只计固体地面，不计液面。 */
    SOLID_SURFACE(false);

    private final boolean includesFluids;

    WorldHeightKind(boolean includesFluids) {
        this.includesFluids = includesFluids;
    }

    /** 该高度是否把液面计入。 */
    public boolean includesFluids() {
        return includesFluids;
    }
}
