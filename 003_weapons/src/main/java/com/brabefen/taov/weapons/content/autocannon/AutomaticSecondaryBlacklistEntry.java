/*
 * Immutable pairing of a target track key with a serial number, with a codec so entries can be
 * saved and loaded.
 */
package com.brabefen.taov.weapons.content.autocannon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.taov.core.firecontrol.TargetTrackKey;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public record AutomaticSecondaryBlacklistEntry(
        @NotNull TargetTrackKey key,
        long serial
) {

    public AutomaticSecondaryBlacklistEntry {
        key = Objects.requireNonNull(key, "key");
        // A null key throws NullPointerException with message "key". A serial below 1 is raised to
        // 1, so serial 0 or -5 becomes 1.
        serial = Math.max(1L, serial);
    }

    /**
     * Decoding goes through the canonical constructor, so loaded entries get the same null check
     * and serial clamp.
     */
    public static final Codec<AutomaticSecondaryBlacklistEntry> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    TargetTrackKey.CODEC.fieldOf("key").forGetter(AutomaticSecondaryBlacklistEntry::key),
                    Codec.LONG.fieldOf("serial").forGetter(AutomaticSecondaryBlacklistEntry::serial)
            ).apply(instance, AutomaticSecondaryBlacklistEntry::new)
    );
}
