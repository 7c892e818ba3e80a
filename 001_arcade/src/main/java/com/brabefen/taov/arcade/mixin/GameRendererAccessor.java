/*
 * Exposes GameRenderer's getFov(Camera, float, boolean) so arcade code can call it directly.
 */
package com.brabefen.taov.arcade.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Invoker("getFov")
    double taovArcade$invokeGetFov(Camera camera, float partialTicks, boolean useFovSetting);
}
