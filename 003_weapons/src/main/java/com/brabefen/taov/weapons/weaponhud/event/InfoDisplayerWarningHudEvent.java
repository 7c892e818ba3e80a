/*
 * Describes a HUD warning marker and converts it to and from a byte buffer: a world position, a
 * targeting severity, a size in pixels, a packed ARGB colour and a lifetime in ticks. TYPE ties an
 * identifier to a codec that delegates to write and read. read rebuilds the fields in exactly the
 * order write emits them, so the two must change together.
 */
package com.brabefen.taov.weapons.weaponhud.event;

import com.brabefen.taov.core.targetingactivity.TargetingSeverity;
import com.brabefen.taov.core.weaponhud.WeaponHudEvent;
import com.brabefen.taov.core.weaponhud.WeaponHudEventType;
import com.brabefen.taov.weapons.TaovWeapons;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record InfoDisplayerWarningHudEvent(
        @NotNull Vec3 worldPosition,
        @NotNull TargetingSeverity severity,
        int sizePixels,
        int argb,
        int ttlTicks
) implements WeaponHudEvent {
    public static final WeaponHudEventType<InfoDisplayerWarningHudEvent> TYPE = new WeaponHudEventType<>(
            TaovWeapons.id("weapon_hud/info_displayer_warning"),
            StreamCodec.ofMember(
                    (event, buffer) -> ((InfoDisplayerWarningHudEvent) event).write(buffer),
                    buffer -> read(buffer)
            )
    );

    /**
     * Field order here fixes the wire layout: three doubles, then the severity, two var-ints
     * around one fixed four-byte int.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeDouble(worldPosition.x);
        buffer.writeDouble(worldPosition.y);
        buffer.writeDouble(worldPosition.z);
        // The enum travels as its ordinal, so both ends must declare the TargetingSeverity
        // constants in the same order.
        buffer.writeEnum(severity);
        buffer.writeVarInt(sizePixels);
        // A fixed int suits colours: an opaque colour such as 0xFFFF0000 is negative as an int and
        // would take five bytes as a var-int.
        buffer.writeInt(argb);
        buffer.writeVarInt(ttlTicks);
    }

    private static @NotNull InfoDisplayerWarningHudEvent read(
            RegistryFriendlyByteBuf buffer
    ) {
        // Java evaluates constructor arguments left to right, so the reads consume x, y and z and
        // then the rest in write's order.
        return new InfoDisplayerWarningHudEvent(
                new Vec3(
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readDouble()
                ),
                buffer.readEnum(TargetingSeverity.class),
                buffer.readVarInt(),
                buffer.readInt(),
                buffer.readVarInt()
        );
    }

    @Override
    public WeaponHudEventType<? extends WeaponHudEvent> type() {
        return TYPE;
    }
}
