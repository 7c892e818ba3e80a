/*
 * Maps each telemetry mode to a SignalType and hands default values and acceptance checks to it.
 * The codec stores a mode as its lowercase name and reads it back through the lenient parse.
 */
package com.brabefen.taov.weapons.content.telemetry;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public enum TelemetrySignalMode {
    REAL(SignalType.REAL),
    BOOLEAN(SignalType.BOOLEAN);

    public static final Codec<TelemetrySignalMode> CODEC = Codec.STRING.xmap(
            TelemetrySignalMode::parse,
            mode -> mode == null ? REAL.serializedName() : mode.serializedName());

    private final SignalType signalType;

    TelemetrySignalMode(@NotNull SignalType signalType) {
        this.signalType = signalType;
    }

    public @NotNull SignalType signalType() {
        return signalType;
    }

    public @NotNull String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public @NotNull SignalValue defaultValue() {
        return signalType.defaultValue();
    }

    public boolean accepts(SignalValue value) {
        return signalType.accepts(value);
    }

    /**
     * Trims the text, turns hyphens into underscores and uppercases it, so " Boolean " gives
     * BOOLEAN. Null, blank or unknown text gives REAL instead of throwing.
     */
    public static @NotNull TelemetrySignalMode parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return REAL;
        }
        try {
            return valueOf(encoded.trim().replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return REAL;
        }
    }
}
