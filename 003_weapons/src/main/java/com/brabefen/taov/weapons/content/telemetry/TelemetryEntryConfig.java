package com.brabefen.taov.weapons.content.telemetry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One displayed telemetry entry: the key is both the shown label and the name of the plant input
 * that feeds it; the mode says which signal type it takes.
 */
public record TelemetryEntryConfig(@NotNull String key, @NotNull TelemetrySignalMode mode) {
    public static final Codec<TelemetryEntryConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("key").forGetter(TelemetryEntryConfig::key),
            TelemetrySignalMode.CODEC.optionalFieldOf("mode", TelemetrySignalMode.REAL).forGetter(TelemetryEntryConfig::mode)
    ).apply(instance, TelemetryEntryConfig::new));

    /**
     * Keys are trimmed, so " speed " and "speed" name the same entry; null becomes blank.
     */
    public TelemetryEntryConfig {
        key = key == null ? "" : key.trim();
        mode = mode == null ? TelemetrySignalMode.REAL : mode;
    }

    /**
     * The plant input that feeds this entry, named by its key.
     */
    public @NotNull PortDef inputPort() {
        return PortDef.input(key, mode.signalType());
    }

    /**
     * Adds the entry, or replaces the one with the same key in place. Blank keys and additions
     * beyond 32 entries leave the list unchanged.
     */
    public static @NotNull List<TelemetryEntryConfig> with(@NotNull List<TelemetryEntryConfig> entries, @NotNull TelemetryEntryConfig entry) {
        List<TelemetryEntryConfig> next = new ArrayList<>(entries);
        int index = next.stream().map(TelemetryEntryConfig::key).toList().indexOf(entry.key());
        if (index >= 0) {
            next.set(index, entry);
        } else if (!entry.key().isBlank() && next.size() < 32) {
            next.add(entry);
        }
        return List.copyOf(next);
    }

    /**
     * Whether the entry keyed port takes the value; inputs no entry takes are not kept.
     */
    public static boolean accepts(@NotNull List<TelemetryEntryConfig> entries, String port, SignalValue value) {
        return entries.stream().anyMatch(entry -> entry.key().equals(port) && entry.mode().accepts(value));
    }

    public static @NotNull List<TelemetryEntryConfig> without(@NotNull List<TelemetryEntryConfig> entries, String key) {
        return entries.stream().filter(entry -> !entry.key().equals(key)).toList();
    }
}
