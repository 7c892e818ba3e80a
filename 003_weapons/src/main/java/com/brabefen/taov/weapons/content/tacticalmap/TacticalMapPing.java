package com.brabefen.taov.weapons.content.tacticalmap;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A ring drawn on the tactical map at a world column, with an ARGB color, shown until a game tick.
 */
public record TacticalMapPing(double x, double z, double radius, int color, long untilTick) {
    public static final Codec<TacticalMapPing> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.DOUBLE.fieldOf("x").forGetter(TacticalMapPing::x),
            Codec.DOUBLE.fieldOf("z").forGetter(TacticalMapPing::z),
            Codec.DOUBLE.fieldOf("radius").forGetter(TacticalMapPing::radius),
            Codec.INT.fieldOf("color").forGetter(TacticalMapPing::color),
            Codec.LONG.fieldOf("until_tick").forGetter(TacticalMapPing::untilTick)
    ).apply(instance, TacticalMapPing::new));

    public boolean activeAt(long tick) {
        return tick < untilTick;
    }
}
