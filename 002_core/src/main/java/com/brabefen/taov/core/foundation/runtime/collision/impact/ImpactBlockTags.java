package com.brabefen.taov.core.foundation.runtime.collision.impact;

import com.brabefen.taov.core.TaovCore;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Block tags selecting the impact class of voxel colliders.
 */
public final class ImpactBlockTags {
    /**
     * Marks blocks that impacts never destroy.
     */
    public static final TagKey<Block> HARD = TagKey.create(Registries.BLOCK, TaovCore.id("impact_hard"));

    /**
     * Identifies blocks with the fragile impact profile.
     */
    public static final TagKey<Block> FRAGILE = TagKey.create(Registries.BLOCK, TaovCore.id("impact_fragile"));

    /**
     * Identifies blocks with the medium impact profile.
     */
    public static final TagKey<Block> MEDIUM = TagKey.create(Registries.BLOCK, TaovCore.id("impact_medium"));

    /**
     * Holds constants only. When a block carries several of these tags, HARD wins over MEDIUM, and
     * MEDIUM wins over FRAGILE (see ImpactProfileRegistry.kindFor).
     */
    private ImpactBlockTags() {}
}
