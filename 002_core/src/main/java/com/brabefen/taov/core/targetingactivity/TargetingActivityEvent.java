/*
 * Bus event describing one targeting action in a server level: where the source is, what type it
 * is, how severe the action is, and which physics bodies are the target and the source. All values
 * are required at construction and are read-only afterwards. TargetingActivityHandlers listens for
 * this event on the NeoForge bus once its registerEventListener has been called.
 */
package com.brabefen.taov.core.targetingactivity;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.NotNull;

public final class TargetingActivityEvent extends Event {
    private final ServerLevel level;
    private final Vec3 sourcePosition;
    private final ResourceLocation sourceType;
    private final TargetingSeverity severity;
    private final BodyId targetBodyId;
    private final BodyId sourceBodyId;

    /**
     * Every argument is required, and a null throws NullPointerException naming the parameter.
     */
    public TargetingActivityEvent(
            @NotNull ServerLevel level,
            @NotNull Vec3 sourcePosition,
            @NotNull ResourceLocation sourceType,
            @NotNull TargetingSeverity severity,
            @NotNull BodyId targetBodyId,
            @NotNull BodyId sourceBodyId
    ) {
        this.level = Objects.requireNonNull(level, "level");
        this.sourcePosition = Objects.requireNonNull(sourcePosition, "sourcePosition");
        this.sourceType = Objects.requireNonNull(sourceType, "sourceType");
        this.severity = Objects.requireNonNull(severity, "severity");
        this.targetBodyId = Objects.requireNonNull(targetBodyId, "targetBodyId");
        this.sourceBodyId = Objects.requireNonNull(sourceBodyId, "sourceBodyId");
    }

    @NotNull
    public ServerLevel level() {
        return level;
    }

    @NotNull
    public Vec3 sourcePosition() {
        return sourcePosition;
    }

    @NotNull
    public ResourceLocation sourceType() {
        return sourceType;
    }

    @NotNull
    public TargetingSeverity severity() {
        return severity;
    }

    @NotNull
    public BodyId targetBodyId() {
        return targetBodyId;
    }

    @NotNull
    public BodyId sourceBodyId() {
        return sourceBodyId;
    }
}
