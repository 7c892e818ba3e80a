/*
 * Contract mapping a body's UUID in a server level at a given tick to a non-null set of target
 * labels.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface BodyTargetLabelResolver {
    @NotNull
    Set<TargetLabel> resolve(@NotNull ServerLevel level, @NotNull UUID bodyId, long tick);
}
