/*
 * Holds the built-in dynamic munition specs, used whenever a shell has none of its own. Two SNBT
 * strings are parsed once, during class initialisation, into shared override tags. Each factory
 * pairs its template id with a fresh copy of the matching tag. The big-cannon tag has ballistics,
 * runtime, impact, effects and damage sections, and the dual-cannon tag adds dual_cannon and
 * dual_impact sections.
 */
package com.brabefen.taov.weapons.content.dynamicmunition;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

public final class DynamicMunitionDefaults {
    /**
     * Parsed during class initialisation; a syntax error throws from parse, the class fails to
     * load, and every caller of the factories fails with it.
     */
    private static final CompoundTag CBC_APHE_OVERRIDES =
        parse("{ballistics:{gravity:-0.01d,drag:0.005d,quadratic_drag:false,durability_mass:20.0d,penetration:2.0d,toughness:0.5d,deflection:0.7d},runtime:{max_distance:4600.0d,terminal_ttl_ticks:800,detonation_ttl_ticks:12},impact:{stop_speed:0.25d,max_penetrations:32,max_ricochets:1,can_bounce:true,break_blocks:true,base_bounce_chance:0.05d,min_velocity_for_penetration_bonus:5.0d,penetration_bonus_scale:0.1d,bounce_velocity_retained:0.62d,penetration_velocity_retained:0.92d,minimum_velocity_retained:0.25d,bounce_exit_distance:0.08d,penetration_exit_distance:0.42d},effects:{block_hit_effects:true,trail_smoke:true,flyby_sound:true,cbc_projectile_effect_entity:\"createbigcannons:ap_shell\",explosion:{kind:\"cbc_shell\",power:5.0d,fire:false,no_effects:false}},damage:{entity_damage:50.0d,renders_invulnerable:true,ignores_invulnerability:false,ignores_entity_armor:false,knockback:2.0d}}\n");

    private static final CompoundTag CBCMS_APHE_OVERRIDES =
        parse("{ballistics:{gravity:-0.01d,drag:0.005d,quadratic_drag:false,durability_mass:9.0d,penetration:6.0d,toughness:1.5d,deflection:0.72d},runtime:{max_distance:4800.0d,terminal_ttl_ticks:800,detonation_ttl_ticks:12},impact:{stop_speed:0.25d,max_penetrations:32,max_ricochets:1,can_bounce:true,break_blocks:true,base_bounce_chance:0.05d,min_velocity_for_penetration_bonus:2.0d,penetration_bonus_scale:0.15d,bounce_velocity_retained:0.62d,penetration_velocity_retained:0.92d,minimum_velocity_retained:0.25d,bounce_exit_distance:0.08d,penetration_exit_distance:0.42d},effects:{block_hit_effects:true,trail_smoke:true,flyby_sound:true,cbc_projectile_effect_entity:\"cbcmoreshells:normal_ap_shell\",explosion:{kind:\"cbc_shell\",power:8.0d,fire:false,no_effects:false}},damage:{entity_damage:44.0d,renders_invulnerable:true,ignores_invulnerability:false,ignores_entity_armor:false,knockback:2.0d},dual_cannon:{added_charge_power:0.0d,minimum_charge_power:0.0d,can_squib:true,added_recoil:0.0d,initial_velocity:15.0d,projectile_spread:0.0d,minimum_spread:0.0d,reload_time_coefficient:1.0d,cooldown_reduction_rate:0.0d},dual_impact:{smash_toughness:1.0d,maximum_momentum:1280.0d,spall_explosion_power:8.0d,high_penetration_mass_penalty_scale:1.3d,penetration_mass_penalty_scale:1.08d,bounce_mass_penalty_scale:0.3333333333333333d}}\n");

    private DynamicMunitionDefaults() {
    }

    public static DynamicMunitionSpec cbcAphe() {
        // copy() gives each spec its own tag, so a caller editing the overrides cannot change the
        // shared constant or any other spec.
        return new DynamicMunitionSpec(
            ResourceLocation.fromNamespaceAndPath("taov_weapons", "cbc_ap_shell"),
            CBC_APHE_OVERRIDES.copy()
        );
    }

    public static DynamicMunitionSpec cbcmsAphe() {
        return new DynamicMunitionSpec(
            ResourceLocation.fromNamespaceAndPath("taov_weapons", "cbcms_normal_ap_shell"),
            CBCMS_APHE_OVERRIDES.copy()
        );
    }

    /**
     * Wraps the checked parse error in an unchecked IllegalStateException, because static field
     * initialisers cannot throw checked exceptions.
     */
    private static CompoundTag parse(String snbt) {
        try {
            return TagParser.parseTag(snbt);
        } catch (CommandSyntaxException exception) {
            throw new IllegalStateException("Invalid built-in dynamic munition defaults", exception);
        }
    }
}
