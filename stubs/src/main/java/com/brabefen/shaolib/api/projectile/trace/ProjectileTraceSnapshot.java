// Stand-in for Shaolib's ProjectileTraceSnapshot: what a projectile was at the moment it caused an effect.
package com.brabefen.shaolib.api.projectile.trace;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record ProjectileTraceSnapshot(long projectileId, ResourceLocation typeId, Vec3 position, Vec3 velocity, CompoundTag transientData) {
}
