// Stand-in for the Sable schematic API's BlueprintBlockRef: a block of a blueprint, by sub-level id and
// position relative to that sub-level's storage-bounds minimum.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;

public record BlueprintBlockRef(int subLevelId, BlockPos localPos) {
}
