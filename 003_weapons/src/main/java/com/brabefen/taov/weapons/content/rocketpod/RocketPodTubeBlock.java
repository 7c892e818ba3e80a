/*
 * Declares the tube block, a fully rotatable block with no behaviour of its own. The rocket pod
 * uses it as the render state for a loaded tube, copying the pod's rotation onto it.
 */
package com.brabefen.taov.weapons.content.rocketpod;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

public class RocketPodTubeBlock extends FullRotationBlock {
    public static final MapCodec<RocketPodTubeBlock> CODEC = simpleCodec(RocketPodTubeBlock::new);
    public static final String ID = "rocket_pod_tube";

    public RocketPodTubeBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }
}
