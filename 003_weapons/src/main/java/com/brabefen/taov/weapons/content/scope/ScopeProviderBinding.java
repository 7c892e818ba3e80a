/*
 * Records which physics body, model position and face a scope draws from. The codec stores the
 * BodyId as separate "dimension" and "body_id" fields, next to "model_pos" and "direction", and
 * rebuilds the BodyId when decoding.
 */
package com.brabefen.taov.weapons.content.scope;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public record ScopeProviderBinding(
    @NotNull BodyId bodyId,
    @NotNull BlockPos modelPos,
    @NotNull Direction direction
) {
    public static final Codec<ScopeProviderBinding> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(value -> value.bodyId.dimension()),
        UUIDUtil.CODEC.fieldOf("body_id").forGetter(value -> value.bodyId.id()),
        BlockPos.CODEC.fieldOf("model_pos").forGetter(ScopeProviderBinding::modelPos),
        Direction.CODEC.fieldOf("direction").forGetter(ScopeProviderBinding::direction)
    ).apply(instance, (dimension, id, pos, hitDirection) ->
        new ScopeProviderBinding(new BodyId(dimension, id), pos, hitDirection)));

    public ScopeProviderBinding {
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        // immutable() stops a mutable BlockPos passed in by the caller from changing the record
        // later.
        modelPos = Objects.requireNonNull(modelPos, "modelPos").immutable();
        direction = Objects.requireNonNull(direction, "direction");
    }

    public boolean belongsTo(@NotNull Level level) {
        // Only the dimension is compared; whether the body still exists is not checked here.
        return bodyId.dimension().equals(level.dimension());
    }
}
