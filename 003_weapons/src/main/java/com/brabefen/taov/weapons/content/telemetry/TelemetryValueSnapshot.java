package com.brabefen.taov.weapons.content.telemetry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The latest value of one telemetry entry, as shown on a screen or HUD. Only the field matching
 * the mode is meaningful.
 */
public record TelemetryValueSnapshot(@NotNull String key, @NotNull TelemetrySignalMode mode, double realValue, boolean boolValue) {
    public static final Codec<TelemetryValueSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("key").forGetter(TelemetryValueSnapshot::key),
            TelemetrySignalMode.CODEC.optionalFieldOf("mode", TelemetrySignalMode.REAL).forGetter(TelemetryValueSnapshot::mode),
            Codec.DOUBLE.optionalFieldOf("real", 0.0).forGetter(TelemetryValueSnapshot::realValue),
            Codec.BOOL.optionalFieldOf("bool", false).forGetter(TelemetryValueSnapshot::boolValue)
    ).apply(instance, TelemetryValueSnapshot::new));

    public TelemetryValueSnapshot {
        key = key == null ? "" : key;
        mode = mode == null ? TelemetrySignalMode.REAL : mode;
    }

    /**
     * The value before any input arrived: 0 or false.
     */
    public static @NotNull TelemetryValueSnapshot empty(@NotNull TelemetryEntryConfig entry) {
        return new TelemetryValueSnapshot(entry.key(), entry.mode(), 0.0, false);
    }

    /**
     * The entry's current input; a missing or mismatched value shows as the mode's default.
     */
    public static @NotNull TelemetryValueSnapshot of(@NotNull TelemetryEntryConfig entry, SignalValue value) {
        SignalValue current = value != null && entry.mode().accepts(value) ? value : entry.mode().defaultValue();
        return new TelemetryValueSnapshot(
                entry.key(),
                entry.mode(),
                current instanceof SignalValue.Real real ? real.value() : 0.0,
                current instanceof SignalValue.Bool bool && bool.value()
        );
    }

    /**
     * One snapshot per entry, in order, from the latest input per entry key.
     */
    public static @NotNull List<TelemetryValueSnapshot> ofAll(@NotNull List<TelemetryEntryConfig> entries, @NotNull Map<String, SignalValue> inputs) {
        return entries.stream().map(entry -> of(entry, inputs.get(entry.key()))).toList();
    }

    /**
     * Reals show two decimals with a '.' point, for example "12.50"; booleans show ON or OFF.
     */
    public @NotNull String formattedValue() {
        return mode == TelemetrySignalMode.BOOLEAN
                ? (boolValue ? "ON" : "OFF")
                : String.format(Locale.ROOT, "%.2f", realValue);
    }
}
