/*
 * Lists the munition categories, each with a string id used for lookups and for a GUI translation
 * key. byId turns a stored id back into a constant, and configurable exposes a fixed subset of the
 * categories.
 */
package com.brabefen.taov.weapons.content.creativemunition;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public enum CreativeMunitionCategory {
    AUTOCANNON("autocannon"),
    ROCKET("rocket"),
    BOMB("bomb"),
    SMOKE("smoke"),
    HELLFIRE("hellfire"),
    TAU("tau"),
    TORPEDO("torpedo"),
    BOUNCING_BOMB("bouncing_bomb");

    /**
     * TORPEDO and BOUNCING_BOMB are left out of this list, and List.of makes it immutable, so
     * callers cannot add to it.
     */
    private static final List<CreativeMunitionCategory> CONFIGURABLE = List.of(
            AUTOCANNON, ROCKET, BOMB, SMOKE, HELLFIRE, TAU
    );

    private final String id;

    CreativeMunitionCategory(String id) {
        this.id = id;
    }

    public @NotNull String id() {
        return id;
    }

    public @NotNull String translationKey() {
        return "gui.taov_weapons.creative_munition.category." + id;
    }

    public static @NotNull CreativeMunitionCategory byId(@NotNull String id) {
        for (CreativeMunitionCategory category : values()) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        // Unknown ids fall back to AUTOCANNON instead of failing, so byId("laser") returns
        // AUTOCANNON.
        return AUTOCANNON;
    }

    public static @NotNull List<CreativeMunitionCategory> configurable() {
        return CONFIGURABLE;
    }
}
