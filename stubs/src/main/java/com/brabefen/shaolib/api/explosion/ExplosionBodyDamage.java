// Stand-in for Shaolib's ExplosionBodyDamage: the block mass one body lost to an explosion.
package com.brabefen.shaolib.api.explosion;

import java.util.UUID;

public record ExplosionBodyDamage(UUID bodyId, int destroyedBlocks, double destroyedBlockMass) {
}
