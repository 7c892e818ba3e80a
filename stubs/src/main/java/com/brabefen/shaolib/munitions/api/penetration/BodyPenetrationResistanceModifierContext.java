// Stand-in for Shaolib Munitions' BodyPenetrationResistanceModifierContext: the body block a projectile is trying to pierce.
package com.brabefen.shaolib.munitions.api.penetration;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record BodyPenetrationResistanceModifierContext(ServerLevel level, UUID bodyId, BlockPos blockPos, long projectileId) {
}
