/*
 * Holds the seats a weapon HUD source is bound to, as a sorted list without repeats, capped at
 * MAX_SEATS. Every constructor and factory runs through the compact constructor, so with, without
 * and both readers all get the same cleanup. CODEC stores the value for saved data and accepts
 * either a list or a single optional seat. STREAM_CODEC sends it over the network as a count
 * followed by seat entries.
 */
package com.brabefen.taov.core.weaponhud;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.NotNull;

public record WeaponHudBinding(@NotNull List<WeaponHudSeatRef> seats) {
    public static final int MAX_SEATS = 64;
    /**
     * Sorts seats by dimension id text, then x, y and z. Equal sets therefore give equal lists in
     * whatever order they arrive, and seat() always gives the same answer.
     */
    private static final Comparator<WeaponHudSeatRef> SEAT_ORDER = Comparator
            .comparing((WeaponHudSeatRef seat) -> seat.dimension().location().toString())
            .thenComparingInt(seat -> seat.pos().getX())
            .thenComparingInt(seat -> seat.pos().getY())
            .thenComparingInt(seat -> seat.pos().getZ());
    public static final WeaponHudBinding EMPTY = new WeaponHudBinding(List.of());

    /**
     * Drops nulls and repeats, sorts, then cuts to 64. With 70 distinct seats, the 6 that sort
     * last are lost. A null list becomes empty.
     */
    public WeaponHudBinding {
        seats = seats == null
                ? List.of()
                : seats.stream()
                .filter(Objects::nonNull)
                .distinct()
                .sorted(SEAT_ORDER)
                .limit(MAX_SEATS)
                .toList();
    }

    public WeaponHudBinding(@NotNull Optional<WeaponHudSeatRef> seat) {
        this(seat == null ? List.of() : seat.stream().toList());
    }

    @NotNull
    public static WeaponHudBinding of(@NotNull Optional<WeaponHudSeatRef> seat) {
        // Empty input returns the shared EMPTY instance instead of a new record.
        return seat.isEmpty() ? EMPTY : new WeaponHudBinding(seat);
    }

    @NotNull
    public static WeaponHudBinding ofSeats(@NotNull Collection<WeaponHudSeatRef> seats) {
        return seats.isEmpty() ? EMPTY : new WeaponHudBinding(List.copyOf(seats));
    }

    @NotNull
    public Optional<WeaponHudSeatRef> seat() {
        // Returns the lowest seat in SEAT_ORDER, not the first one added. The single-seat form
        // encodes only this seat.
        return seats.stream().findFirst();
    }

    public boolean contains(@NotNull WeaponHudSeatRef seat) {
        return seats.contains(seat);
    }

    @NotNull
    public WeaponHudBinding with(@NotNull WeaponHudSeatRef seat) {
        if (contains(seat)) {
            return this;
        }
        // On a full binding, the added seat is kept only if it sorts before some existing seat,
        // because the constructor trims after sorting.
        ArrayList<WeaponHudSeatRef> result = new ArrayList<>(seats);
        result.add(seat);
        return new WeaponHudBinding(result);
    }

    @NotNull
    public WeaponHudBinding without(@NotNull WeaponHudSeatRef seat) {
        if (!contains(seat)) {
            return this;
        }
        return new WeaponHudBinding(seats.stream().filter(value -> !value.equals(seat)).toList());
    }

    private static final Codec<WeaponHudBinding> MULTI_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            WeaponHudSeatRef.CODEC.listOf().fieldOf("seats").forGetter(WeaponHudBinding::seats)
    ).apply(instance, WeaponHudBinding::new));

    /**
     * The field is optional, so a map with neither field decodes here as an empty binding once the
     * list form has failed.
     */
    private static final Codec<WeaponHudBinding> LEGACY_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            WeaponHudSeatRef.CODEC.optionalFieldOf("seat").forGetter(WeaponHudBinding::seat)
    ).apply(instance, WeaponHudBinding::new));

    // Reads both the list form and the single-seat form; always writes the list form.
    public static final Codec<WeaponHudBinding> CODEC = Codec.either(
            MULTI_CODEC,
            LEGACY_CODEC
    ).xmap(
            value -> value.map(binding -> binding, binding -> binding),
            Either::left
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponHudBinding> STREAM_CODEC = StreamCodec.ofMember(
            WeaponHudBinding::write,
            WeaponHudBinding::read
    );

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(seats.size());
        seats.forEach(value -> WeaponHudSeatRef.STREAM_CODEC.encode(buffer, value));
    }

    @NotNull
    private static WeaponHudBinding read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The count is checked before the list is sized, so a corrupt count cannot request a huge
        // allocation. The constructor re-sorts, so wire order does not matter.
        if (count < 0 || count > MAX_SEATS) {
            throw new IllegalArgumentException("Invalid Weapon HUD seat count: " + count);
        }
        ArrayList<WeaponHudSeatRef> seats = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            seats.add(WeaponHudSeatRef.STREAM_CODEC.decode(buffer));
        }
        return new WeaponHudBinding(seats);
    }
}
