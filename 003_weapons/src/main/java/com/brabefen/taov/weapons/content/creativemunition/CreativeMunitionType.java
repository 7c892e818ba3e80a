/*
 * Lists the selectable munitions, each tied to one category and to a registry id used for its
 * visual block. Code finds them by string id, by per-category default or by category filter. The
 * spec record uses category() and defaultFor to replace a type that does not fit its category.
 * displayStack resolves a menu item from the item registry. That item is the visual block id for
 * every type except the three autocannon rounds.
 */
package com.brabefen.taov.weapons.content.creativemunition;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public enum CreativeMunitionType {
    MACHINE_GUN_BULLET(
            "machine_gun_bullet",
            CreativeMunitionCategory.AUTOCANNON,
            ResourceLocation.fromNamespaceAndPath("createbigcannons", "machine_gun_bullet")
    ),
    AP_AUTOCANNON(
            "ap_autocannon",
            CreativeMunitionCategory.AUTOCANNON,
            ResourceLocation.fromNamespaceAndPath("createbigcannons", "ap_autocannon")
    ),
    FLAK_AUTOCANNON(
            "flak_autocannon",
            CreativeMunitionCategory.AUTOCANNON,
            ResourceLocation.fromNamespaceAndPath("createbigcannons", "flak_autocannon")
    ),
    APHE_ROCKET(
            "aphe_rocket",
            CreativeMunitionCategory.ROCKET,
            ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "aphe_rocket")
    ),
    HE_ROCKET(
            "he_rocket",
            CreativeMunitionCategory.ROCKET,
            ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "he_rocket")
    ),
    APHE_BOMB(
            "aphe_bomb",
            CreativeMunitionCategory.BOMB,
            ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "aphe_bomb")
    ),
    HE_BOMB(
            "he_bomb",
            CreativeMunitionCategory.BOMB,
            ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "he_bomb")
    ),
    SMOKE_SHELL(
            "smoke_shell",
            CreativeMunitionCategory.SMOKE,
            ResourceLocation.fromNamespaceAndPath("createbigcannons", "smoke_shell")
    ),
    HELLFIRE_MISSILE(
            "hellfire_missile",
            CreativeMunitionCategory.HELLFIRE,
            ResourceLocation.fromNamespaceAndPath("taov_weapons", "hellfire_missile")
    ),
    TAU_MISSILE(
            "tau_missile",
            CreativeMunitionCategory.TAU,
            ResourceLocation.fromNamespaceAndPath("taov_weapons", "tau_missile")
    );

    private final String id;
    private final CreativeMunitionCategory category;
    /**
     * Registry id of the block used for visuals. It is also the display item id for every type
     * except the three autocannon ones.
     */
    private final ResourceLocation visualBlockId;

    CreativeMunitionType(String id, CreativeMunitionCategory category, ResourceLocation visualBlockId) {
        this.id = id;
        this.category = category;
        this.visualBlockId = visualBlockId;
    }

    public @NotNull String id() {
        return id;
    }

    public @NotNull CreativeMunitionCategory category() {
        return category;
    }

    public @NotNull ResourceLocation visualBlockId() {
        return visualBlockId;
    }

    /**
     * The three autocannon types use separate round items. Every other type reuses its visual
     * block id, so HE_ROCKET displays cbcmoreshells:he_rocket.
     */
    public @NotNull ResourceLocation displayItemId() {
        return switch (this) {
            case MACHINE_GUN_BULLET -> ResourceLocation.fromNamespaceAndPath("createbigcannons", "machine_gun_round");
            case AP_AUTOCANNON -> ResourceLocation.fromNamespaceAndPath("createbigcannons", "ap_autocannon_round");
            case FLAK_AUTOCANNON -> ResourceLocation.fromNamespaceAndPath("createbigcannons", "flak_autocannon_round");
            default -> visualBlockId;
        };
    }

    /**
     * Empty when the id is not registered as an item, or when it resolves to an item whose stack
     * is empty, such as air.
     */
    public @NotNull Optional<ItemStack> displayStack() {
        return BuiltInRegistries.ITEM.getOptional(displayItemId())
                .map(ItemStack::new)
                .filter(stack -> !stack.isEmpty());
    }

    public @NotNull String translationKey() {
        return "gui.taov_weapons.creative_munition.type." + id;
    }

    public static @NotNull CreativeMunitionType byId(@NotNull String id) {
        for (CreativeMunitionType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        // Unknown ids fall back to MACHINE_GUN_BULLET. When the stored category differs, the spec
        // constructor then swaps that type for the category's default.
        return MACHINE_GUN_BULLET;
    }

    /**
     * The categories without a case here (AUTOCANNON, TORPEDO and BOUNCING_BOMB) all get
     * MACHINE_GUN_BULLET.
     */
    public static @NotNull CreativeMunitionType defaultFor(@NotNull CreativeMunitionCategory category) {
        return switch (category) {
            case ROCKET -> HE_ROCKET;
            case BOMB -> HE_BOMB;
            case SMOKE -> SMOKE_SHELL;
            case HELLFIRE -> HELLFIRE_MISSILE;
            case TAU -> TAU_MISSILE;
            default -> MACHINE_GUN_BULLET;
        };
    }

    /**
     * Keeps declaration order and returns an unmodifiable list. TORPEDO and BOUNCING_BOMB give an
     * empty list because no constant carries those categories.
     */
    public static @NotNull List<CreativeMunitionType> forCategory(@NotNull CreativeMunitionCategory category) {
        return Arrays.stream(values())
                .filter(type -> type.category == category)
                .toList();
    }
}
