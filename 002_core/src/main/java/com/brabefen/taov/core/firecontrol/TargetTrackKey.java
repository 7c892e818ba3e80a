/*
 * Identifies one track by its source id and a numeric track id. The codec reads and writes these
 * as the "source_id" and "track_id" fields.
 */
package com.brabefen.taov.core.firecontrol;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record TargetTrackKey(@NotNull ResourceLocation sourceId, long trackId) {
    public static final Codec<TargetTrackKey> CODEC = RecordCodecBuilder.create(instance -> instance
        .group(
            ResourceLocation.CODEC.fieldOf("source_id").forGetter(TargetTrackKey::sourceId),
            Codec.LONG.fieldOf("track_id").forGetter(TargetTrackKey::trackId)
        )
        .apply(instance, TargetTrackKey::new));

    /**
     * A null sourceId throws NullPointerException. trackId accepts any long, including negative
     * values.
     */
    public TargetTrackKey {
        Objects.requireNonNull(sourceId, "sourceId");
    }
}
