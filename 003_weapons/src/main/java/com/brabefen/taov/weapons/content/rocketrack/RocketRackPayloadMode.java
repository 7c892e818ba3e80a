/*
 * Lists the four payload kinds a rocket rack can classify a stack into. Each kind carries a fixed
 * id that gives its mask bit, a creative category for matching creative munitions, a flag for
 * whether launching it is implemented, and an icon item looked up in the registry each time it is
 * needed. Static helpers build the all-modes mask, look modes up by id or by category, and give
 * the UI display order.
 */
package com.brabefen.taov.weapons.content.rocketrack;

import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionCategory;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

public enum RocketRackPayloadMode {
    ROCKET(0, "rocket", CreativeMunitionCategory.ROCKET, true, "cbcmoreshells", "he_rocket"),
    BOMB(1, "bomb", CreativeMunitionCategory.BOMB, true, "cbcmoreshells", "he_bomb"),
    TORPEDO(2, "torpedo", CreativeMunitionCategory.TORPEDO, false, "cbcmoreshells", "racked_torpedo"),
    BOUNCING_BOMB(3, "bouncing_bomb", CreativeMunitionCategory.BOUNCING_BOMB, false, "cbcmoreshells", "he_bouncing_bomb");

    /**
     * The UI order differs from declaration order; mask bits follow id, not position in this list.
     */
    private static final List<RocketRackPayloadMode> UI_ORDER = List.of(
        ROCKET,
        TORPEDO,
        BOUNCING_BOMB,
        BOMB
    );

    private final int id;
    private final String key;
    private final CreativeMunitionCategory creativeCategory;
    private final boolean implemented;
    private final ResourceLocation iconItemId;

    RocketRackPayloadMode(
        int id,
        @NotNull String key,
        @NotNull CreativeMunitionCategory creativeCategory,
        boolean implemented,
        @NotNull String iconNamespace,
        @NotNull String iconPath
    ) {
        this.id = id;
        this.key = key;
        this.creativeCategory = creativeCategory;
        this.implemented = implemented;
        this.iconItemId = ResourceLocation.fromNamespaceAndPath(iconNamespace, iconPath);
    }

    public int id() {
        return id;
    }

    /**
     * The bits are ROCKET 1, BOMB 2, TORPEDO 4 and BOUNCING_BOMB 8.
     */
    public int bit() {
        return 1 << id;
    }

    public @NotNull CreativeMunitionCategory creativeCategory() {
        return creativeCategory;
    }

    public boolean implemented() {
        return implemented;
    }

    public @NotNull ItemStack iconStack() {
        // The icon is resolved on each call; if the item is not registered, a barrier icon is
        // shown instead.
        return BuiltInRegistries.ITEM.getOptional(iconItemId)
            .map(ItemStack::new)
            .orElseGet(() -> new ItemStack(Items.BARRIER));
    }

    public @NotNull String translationKey() {
        return "gui.taov_weapons.rocket_rack.mode." + key;
    }

    public static @NotNull List<RocketRackPayloadMode> uiOrder() {
        return UI_ORDER;
    }

    public static int allMask() {
        // All bits are OR-ed together on each call, giving 1|2|4|8 = 15 with the current
        // constants.
        int mask = 0;
        for (RocketRackPayloadMode mode : values()) {
            mask |= mode.bit();
        }
        return mask;
    }

    public static int defaultMask() {
        // By default every mode, including the unimplemented ones, is accepted.
        return allMask();
    }

    public static @NotNull RocketRackPayloadMode byId(int id) {
        for (RocketRackPayloadMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        // An unknown id falls back to ROCKET instead of failing.
        return ROCKET;
    }

    public static @NotNull Optional<RocketRackPayloadMode> byCreativeCategory(
        @NotNull CreativeMunitionCategory category
    ) {
        // Gives the first mode in declaration order whose category matches, or empty when none
        // does.
        for (RocketRackPayloadMode mode : values()) {
            if (mode.creativeCategory == category) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }
}
