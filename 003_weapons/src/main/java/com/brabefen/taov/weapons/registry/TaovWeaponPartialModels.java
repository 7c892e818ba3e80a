/*
 * Defines the Flywheel partial models for weapon parts. Each constant is created during class
 * initialization from a path under the mod's "block/" model folder.
 */
package com.brabefen.taov.weapons.registry;

import com.brabefen.taov.weapons.TaovWeapons;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class TaovWeaponPartialModels {
    public static final PartialModel MACHINE_GUN_BARREL = block("partials/machine_gun_barrel");
    public static final PartialModel AA_MACHINE_GUN_BARREL = block("partials/aa_machine_gun_barrel");
    public static final PartialModel GUN_BARREL = block("partials/gun_barrel");
    public static final PartialModel AMMO_RACK = block("partials/ammo_rack");
    public static final PartialModel SMALL_ROCKET = block("partials/small_rocket");
    public static final PartialModel SMOKE_LAUNCHER_TUBE = block("partials/smoke_launcher_tube");
    public static final PartialModel TAU_ON_RACK = block("partials/tau_on_rack");
    public static final PartialModel SCOPE_BODY = block("partials/scope_body");

    private TaovWeaponPartialModels() {
    }

    /**
     * Prefixes "block/", so "partials/gun_barrel" becomes the id path "block/partials/gun_barrel".
     */
    private static PartialModel block(String path) {
        return PartialModel.of(TaovWeapons.id("block/" + path));
    }

    /**
     * Has no body. Calling it forces the static fields above to initialize, which creates every
     * partial.
     */
    public static void init() {
    }
}
