// Stand-in for Sable's SubLevelHoldingChunkMap: holds unloaded sub-levels' data; here it only counts save passes (nothing is written to disk).
package dev.ryanhcode.sable.sublevel.storage.holding;

public class SubLevelHoldingChunkMap {
    private int saveCount;

    /** Taov Core's mixin may cancel this at HEAD, so the count shows which saves ran. */
    public void saveAll() {
        saveCount++;
    }

    public int saveCount() {
        return saveCount;
    }
}
