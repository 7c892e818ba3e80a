// Stand-in for Shaolib's ClientProjectileRenderContext: what a projectile visual draws with in one frame.
package com.brabefen.shaolib.projectile.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

public record ClientProjectileRenderContext(ClientLevel level, PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPosition,
                                            float partialTicks) {
}
