/*
 * A rangefinder result delivered as a weapon HUD event. It carries the measured distance in meters
 * and a flag named maximum, and the TYPE codec serializes them as a double followed by a boolean.
 */
package com.brabefen.taov.core.seatoptics;

import com.brabefen.taov.core.TaovCore;
import com.brabefen.taov.core.weaponhud.WeaponHudEvent;
import com.brabefen.taov.core.weaponhud.WeaponHudEventType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.NotNull;

public record SeatOpticsRangeResultEvent(double distanceMeters, boolean maximum) implements WeaponHudEvent {
    public static final WeaponHudEventType<SeatOpticsRangeResultEvent> TYPE = new WeaponHudEventType<>(
            TaovCore.id("seat_optics/range_result"),
            StreamCodec.ofMember(SeatOpticsRangeResultEvent::write, SeatOpticsRangeResultEvent::read)
    );

    public SeatOpticsRangeResultEvent(double distanceMeters, boolean maximum) {
        // Rejects NaN, infinities and negative distances. Because read builds the event through
        // this constructor, decoding a buffer that holds such a value also throws.
        if (!Double.isFinite(distanceMeters) || distanceMeters < 0.0)
            throw new IllegalArgumentException("Rangefinder distance must be finite and non-negative");
        this.distanceMeters = distanceMeters;
        this.maximum = maximum;
    }

    /**
     * The field order here must match read: the double first, then the boolean.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeDouble(distanceMeters);
        buffer.writeBoolean(maximum);
    }

    private static @NotNull SeatOpticsRangeResultEvent read(RegistryFriendlyByteBuf buffer) {
        return new SeatOpticsRangeResultEvent(buffer.readDouble(), buffer.readBoolean());
    }

    @Override
    public @NotNull WeaponHudEventType<? extends WeaponHudEvent> type() {
        return TYPE;
    }
}
