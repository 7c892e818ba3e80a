// Stand-in for Shaolib's BodyExplosionResistanceModifierContext: the body whose resistance is being scaled.
package com.brabefen.shaolib.api.explosion;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record BodyExplosionResistanceModifierContext(ServerLevel level, UUID bodyId, BlockPos blockPos) {
}
