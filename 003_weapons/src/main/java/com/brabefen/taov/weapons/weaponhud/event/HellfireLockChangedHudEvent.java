/*
 * Encodes one boolean, whether a Hellfire lock is held, as a weapon HUD event that can be written
 * to and read from a byte buffer. The TYPE constant pairs an identifier with a stream codec that
 * calls write to encode and read to decode. type() hands back that same TYPE, so the event carries
 * its own codec.
 */
package com.brabefen.taov.weapons.weaponhud.event;

import com.brabefen.taov.core.weaponhud.WeaponHudEvent;
import com.brabefen.taov.core.weaponhud.WeaponHudEventType;
import com.brabefen.taov.weapons.TaovWeapons;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.NotNull;

public record HellfireLockChangedHudEvent(boolean locked) implements WeaponHudEvent {
    /**
     * The encoder's cast throws ClassCastException if this codec is ever given an instance of
     * another event class.
     */
    public static final WeaponHudEventType<HellfireLockChangedHudEvent> TYPE = new WeaponHudEventType<>(
            TaovWeapons.id("weapon_hud/hellfire_lock_changed"),
            StreamCodec.ofMember(
                    (event, buffer) -> ((HellfireLockChangedHudEvent) event).write(buffer),
                    buffer -> read(buffer)
            )
    );

    private void write(RegistryFriendlyByteBuf buffer) {
        // A boolean goes into the buffer as a single byte, so the encoded body is one byte long.
        buffer.writeBoolean(locked);
    }

    private static @NotNull HellfireLockChangedHudEvent read(
            RegistryFriendlyByteBuf buffer
    ) {
        return new HellfireLockChangedHudEvent(buffer.readBoolean());
    }

    @Override
    public WeaponHudEventType<? extends WeaponHudEvent> type() {
        return TYPE;
    }
}
