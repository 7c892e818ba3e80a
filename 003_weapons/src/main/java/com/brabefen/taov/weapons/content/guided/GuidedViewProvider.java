/*
 * Strategy for finding a view pose tied to a block position; an empty result lets the registry try
 * the next provider.
 */
package com.brabefen.taov.weapons.content.guided;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface GuidedViewProvider {
    @NotNull
    Optional<GuidedViewSample> sample(@NotNull Level level, @NotNull BlockPos sourcePos);
}
