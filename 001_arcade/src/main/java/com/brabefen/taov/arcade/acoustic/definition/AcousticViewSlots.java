/*
 * Builds the view slot key under which one actor's acoustic definition is published, typed with
 * the acoustic definition view type.
 */
package com.brabefen.taov.arcade.acoustic.definition;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.view.ViewSlotKey;

import java.util.Locale;
import java.util.Objects;

public final class AcousticViewSlots {
    private AcousticViewSlots() {
    }

    public static ViewSlotKey<ActorAcousticDefinition> actor(ActorId actorId) {
        Objects.requireNonNull(actorId, "actorId");
        String raw = actorId.value().toLowerCase(Locale.ROOT);
        String safe = raw.replaceAll("[^a-z0-9/._-]", "_");
        if (safe.length() > 80) {
            safe = safe.substring(0, 80);
        }
        // The base-36 hash of the whole lowercased id keeps keys apart when character replacement
        // or the 80-character cut maps different ids to one name, as "a b" and "a_b" both become
        // "a_b".
        String suffix = Integer.toUnsignedString(raw.hashCode(), 36);
        return new ViewSlotKey<>(
                TaovArcade.id("acoustic/actor/" + safe + "-" + suffix),
                AcousticViewTypes.DEFINITION
        );
    }
}
