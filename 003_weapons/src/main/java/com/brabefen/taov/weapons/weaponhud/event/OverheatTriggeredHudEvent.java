/*
 * Signals that an overheat was triggered, as a weapon HUD event with no payload. TYPE pairs an
 * identifier with a codec built from write and read. Its meaning rests entirely on which TYPE it
 * carries.
 */
package com.brabefen.taov.weapons.weaponhud.event;

import com.brabefen.taov.core.weaponhud.WeaponHudEvent;
import com.brabefen.taov.core.weaponhud.WeaponHudEventType;
import com.brabefen.taov.weapons.TaovWeapons;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.NotNull;

public record OverheatTriggeredHudEvent() implements WeaponHudEvent {
    public static final WeaponHudEventType<OverheatTriggeredHudEvent> TYPE = new WeaponHudEventType<>(
            TaovWeapons.id("weapon_hud/overheat_triggered"),
            StreamCodec.ofMember(
                    (event, buffer) -> ((OverheatTriggeredHudEvent) event).write(buffer),
                    buffer -> read(buffer)
            )
    );

    /**
     * Writes nothing because the record has no components, so the encoded body is empty.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
    }

    private static @NotNull OverheatTriggeredHudEvent read(
            RegistryFriendlyByteBuf buffer
    ) {
        // Consumes no bytes and builds a fresh instance each time it decodes.
        return new OverheatTriggeredHudEvent();
    }

    @Override
    public WeaponHudEventType<? extends WeaponHudEvent> type() {
        return TYPE;
    }
}
