// Stand-in for Synaxis' PhysicsBodyHit: where a ray met a body's block (the ground is a body too).
package com.brabefen.synaxis.foundation.physics;

import net.minecraft.core.BlockPos;

import org.joml.Vector3dc;

/** Local values are in the body's model (storage) space; for the ground they equal the world values. */
public record PhysicsBodyHit(BodyId bodyId, Vector3dc locationWorld, Vector3dc localLocation, BlockPos localBlockPos) {
}
