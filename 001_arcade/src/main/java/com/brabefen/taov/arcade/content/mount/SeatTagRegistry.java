/*
 * Fixes the three seat roles a link can carry, driver, gunner and passenger, each with its
 * translation key, and maps any other input onto the driver tag. Lookups compare a trimmed string
 * against each definition's tag value in list order.
 */
package com.brabefen.taov.arcade.content.mount;

import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class SeatTagRegistry {
    public static final ArcadeTag DRIVER = ArcadeTag.of("mount:driver");
    public static final ArcadeTag GUNNER = ArcadeTag.of("mount:gunner");
    public static final ArcadeTag PASSENGER = ArcadeTag.of("mount:passenger");

    private static final List<SeatTagDefinition> DEFINITIONS = List.of(
            new SeatTagDefinition(DRIVER, "seat_linker.seat_tag.driver"),
            new SeatTagDefinition(GUNNER, "seat_linker.seat_tag.gunner"),
            new SeatTagDefinition(PASSENGER, "seat_linker.seat_tag.passenger")
    );

    private SeatTagRegistry() {
    }

    public static List<SeatTagDefinition> definitions() {
        return DEFINITIONS;
    }

    public static List<ArcadeTag> tags() {
        return DEFINITIONS.stream()
                .map(SeatTagDefinition::value)
                .toList();
    }

    public static ArcadeTag defaultTag() {
        return DRIVER;
    }

    /**
     * Unknown, blank or null input falls back to DRIVER instead of failing: " mount:gunner " gives
     * GUNNER, while "mount:pilot" or null gives DRIVER.
     */
    public static ArcadeTag sanitize(String value) {
        String normalized = value == null ? "" : value.trim();
        return definition(normalized)
                .map(SeatTagDefinition::value)
                .orElse(defaultTag());
    }

    public static ArcadeTag sanitize(ArcadeTag tag) {
        return tag == null ? defaultTag() : sanitize(tag.value());
    }

    /**
     * Unlike sanitize, this returns empty for a value that matches none of the three tags.
     */
    public static Optional<SeatTagDefinition> definition(String value) {
        String normalized = value == null ? "" : value.trim();
        return DEFINITIONS.stream()
                .filter(definition -> definition.value().value().equals(normalized))
                .findFirst();
    }

    /**
     * Sanitizes first, so a null or unknown tag resolves to the driver definition rather than to
     * an empty result.
     */
    public static Optional<SeatTagDefinition> definition(ArcadeTag tag) {
        ArcadeTag normalized = sanitize(tag);
        return DEFINITIONS.stream()
                .filter(definition -> definition.value().equals(normalized))
                .findFirst();
    }

    public record SeatTagDefinition(ArcadeTag value, String translationKey) {
        /**
         * The tag must not be null, and the translation key is trimmed and must not be blank;
         * either failure throws while the registry's definition list is being built.
         */
        public SeatTagDefinition {
            Objects.requireNonNull(value, "value");
            translationKey = Objects.requireNonNull(translationKey, "translationKey").trim();
            if (translationKey.isEmpty()) {
                throw new IllegalArgumentException("translationKey cannot be blank");
            }
        }
    }
}
