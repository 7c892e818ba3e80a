/*
 * Defines the weapon munition property types as static constants, each built from an id and, for
 * most, a default-values supplier. All but one come from factories on the library's properties
 * classes. The HE rocket is assembled here by createRocketType: it reuses the AP-HE rocket
 * properties class but has its own defaults, a JSON parser that layers each config section over
 * those defaults, and a matched buffer writer and reader. Calling register() loads the class, and
 * the static initializer then builds every constant in declaration order.
 */
package com.brabefen.taov.weapons.munitions;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.config.properties.APHERocketProperties;
import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.AutocannonProjectileProperties;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonIncendiaryShellProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonShellProperties;
import com.brabefen.shaolib.munitions.config.properties.FinStabilizedBombProperties;
import com.brabefen.shaolib.munitions.config.properties.FlakAutocannonProperties;
import com.brabefen.shaolib.munitions.config.properties.HEShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyTypes;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelPelletProperties;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelShellProperties;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class TaovMunitionPropertyTypes {

    /**
     * Uses the library's one-argument factory, so no default-values supplier is passed from here.
     */
    public static final MunitionPropertyType<APHERocketProperties> APHE_ROCKET = APHERocketProperties.createType(
            TaovWeapons.id("aphe_rocket"));
    /**
     * Shares APHERocketProperties with APHE_ROCKET but is built by createRocketType so that
     * heRocketFallback supplies its defaults.
     */
    public static final MunitionPropertyType<APHERocketProperties> HE_ROCKET = createRocketType(
            TaovWeapons.id("he_rocket"),
            TaovMunitionPropertyTypes::heRocketFallback
    );
    public static final MunitionPropertyType<FinStabilizedBombProperties> APHE_BOMB = FinStabilizedBombProperties.createType(
            TaovWeapons.id("aphe_bomb"),
            FinStabilizedBombProperties::apheFallback
    );
    public static final MunitionPropertyType<FinStabilizedBombProperties> HE_BOMB = FinStabilizedBombProperties.createType(
            TaovWeapons.id("he_bomb"),
            FinStabilizedBombProperties::heFallback
    );
    public static final MunitionPropertyType<AutocannonProjectileProperties> MACHINE_GUN_BULLET = AutocannonProjectileProperties.createType(
            TaovWeapons.id("machine_gun_bullet"),
            AutocannonProjectileProperties::machineGunFallback
    );
    public static final MunitionPropertyType<AutocannonProjectileProperties> AP_AUTOCANNON = AutocannonProjectileProperties.createType(
            TaovWeapons.id("ap_autocannon"),
            AutocannonProjectileProperties::apFallback
    );
    public static final MunitionPropertyType<FlakAutocannonProperties> FLAK_AUTOCANNON = FlakAutocannonProperties.createType(
            TaovWeapons.id("flak_autocannon"),
            FlakAutocannonProperties::fallback
    );
    /**
     * Like the plain shell types below, this type gets no fallback supplier here; any defaults it
     * has are decided inside its properties class.
     */
    public static final MunitionPropertyType<SmokeShellProperties> SMOKE_SHELL = SmokeShellProperties.createType(
            TaovWeapons.id("smoke_shell")
    );
    public static final MunitionPropertyType<CommandGuidedMissileProperties> HELLFIRE_MISSILE = CommandGuidedMissileProperties.createType(
            TaovWeapons.id("hellfire_missile"),
            CommandGuidedMissileProperties::hellfireFallback
    );
    public static final MunitionPropertyType<CommandGuidedMissileProperties> TAU_MISSILE = CommandGuidedMissileProperties.createType(
            TaovWeapons.id("tau_missile"),
            CommandGuidedMissileProperties::tauFallback
    );
    public static final MunitionPropertyType<APShellProperties> CBC_AP_SHELL = APShellProperties.createType(
            TaovWeapons.id("cbc_ap_shell")
    );
    public static final MunitionPropertyType<HEShellProperties> CBC_HE_SHELL = HEShellProperties.createType(
            TaovWeapons.id("cbc_he_shell")
    );
    public static final MunitionPropertyType<ShrapnelPelletProperties> CBC_SHRAPNEL_PELLET = ShrapnelPelletProperties.createType(
            TaovWeapons.id("cbc_shrapnel_pellet")
    );
    public static final MunitionPropertyType<ShrapnelShellProperties> CBC_SHRAPNEL_SHELL = ShrapnelShellProperties.createType(
            TaovWeapons.id("cbc_shrapnel_shell")
    );
    /**
     * The dual-cannon types below all share DualCannonShellProperties and differ only in id and
     * fallback supplier. The incendiary variant at the end is the exception and uses its own
     * properties class.
     */
    public static final MunitionPropertyType<DualCannonShellProperties> CBCMS_NORMAL_AP_SHOT = DualCannonShellProperties.createType(
            TaovWeapons.id("cbcms_normal_ap_shot"),
            DualCannonShellProperties::normalApShotFallback
    );
    public static final MunitionPropertyType<DualCannonShellProperties> CBCMS_NORMAL_HE_SHELL = DualCannonShellProperties.createType(
            TaovWeapons.id("cbcms_normal_he_shell"),
            DualCannonShellProperties::normalHeFallback
    );
    public static final MunitionPropertyType<DualCannonShellProperties> CBCMS_NORMAL_ANTIAIR_HE_SHELL = DualCannonShellProperties.createType(
            TaovWeapons.id("cbcms_normal_antiair_he_shell"),
            DualCannonShellProperties::normalAntiairHeFallback
    );
    public static final MunitionPropertyType<DualCannonShellProperties> CBCMS_NORMAL_AP_SHELL = DualCannonShellProperties.createType(
            TaovWeapons.id("cbcms_normal_ap_shell"),
            DualCannonShellProperties::normalApShellFallback
    );
    public static final MunitionPropertyType<DualCannonShellProperties> CBCMS_NORMAL_APBC_SHELL = DualCannonShellProperties.createType(
            TaovWeapons.id("cbcms_normal_apbc_shell"),
            DualCannonShellProperties::normalApbcShellFallback
    );
    public static final MunitionPropertyType<DualCannonShellProperties> CBCMS_NORMAL_SAP_SHELL = DualCannonShellProperties.createType(
            TaovWeapons.id("cbcms_normal_sap_shell"),
            DualCannonShellProperties::normalSapShellFallback
    );
    public static final MunitionPropertyType<DualCannonIncendiaryShellProperties> CBCMS_NORMAL_INCENDIARY_HE_SHELL = DualCannonIncendiaryShellProperties.createType(
            TaovWeapons.id("cbcms_normal_incendiary_he_shell"),
            DualCannonIncendiaryShellProperties::normalIncendiaryHeFallback
    );

    /**
     * heRocketFallback reads this field, and static fields are assigned in declaration order. The
     * fallback therefore sees this id only if it runs after class initialization has reached this
     * line. Passing the method reference at HE_ROCKET does not call it.
     */
    private static final ResourceLocation CBCMS_HE_ROCKET =
            ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "he_rocket");

    /**
     * Only holds constants, so it cannot be instantiated.
     */
    private TaovMunitionPropertyTypes() {
    }

    // Referencing each field forces this class to initialize and register all types.
    public static void register() {
        // Calling register() has already run the static initializer, so the types were built in
        // field declaration order. The order of these calls does not change that.
        touch(APHE_ROCKET);
        touch(HE_ROCKET);
        touch(APHE_BOMB);
        touch(HE_BOMB);
        touch(MACHINE_GUN_BULLET);
        touch(AP_AUTOCANNON);
        touch(FLAK_AUTOCANNON);
        touch(SMOKE_SHELL);
        touch(HELLFIRE_MISSILE);
        touch(TAU_MISSILE);
        touch(CBC_AP_SHELL);
        touch(CBC_HE_SHELL);
        touch(CBC_SHRAPNEL_PELLET);
        touch(CBC_SHRAPNEL_SHELL);
        touch(CBCMS_NORMAL_AP_SHOT);
        touch(CBCMS_NORMAL_HE_SHELL);
        touch(CBCMS_NORMAL_ANTIAIR_HE_SHELL);
        touch(CBCMS_NORMAL_AP_SHELL);
        touch(CBCMS_NORMAL_APBC_SHELL);
        touch(CBCMS_NORMAL_SAP_SHELL);
        touch(CBCMS_NORMAL_INCENDIARY_HE_SHELL);
    }

    /**
     * Packs the id, the properties class, the fallback supplier, the JSON parser and the
     * writer/reader pair into one MunitionPropertyType, then returns whatever
     * MunitionPropertyTypes.register hands back. The casts narrow the values the parser and writer
     * callbacks receive to APHERocketProperties, and they hold only while nothing but rocket
     * properties reaches this type.
     */
    private static MunitionPropertyType<APHERocketProperties> createRocketType(
            ResourceLocation id,
            Supplier<APHERocketProperties> fallback
    ) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                APHERocketProperties.class,
                fallback,
                (json, fallbackProperties) -> parseRocket(json, (APHERocketProperties) fallbackProperties),
                (buffer, properties) -> writeRocket(buffer, (APHERocketProperties) properties),
                TaovMunitionPropertyTypes::readRocket
        ));
    }

    /**
     * Builds a new defaults object on every call. It covers the same six sections that parseRocket
     * and writeRocket handle, in the same order. Its effects section points at the cbcmoreshells
     * he_rocket id, with a CBC_SHELL explosion of power 7.0.
     */
    private static APHERocketProperties heRocketFallback() {
        return new APHERocketProperties(
                new MunitionPropertyComponents.BallisticsProperties(-0.03D, 0.03D, false, 0.1D, 2.5D, 1.0D, 0.01D),
                new MunitionPropertyComponents.RuntimeProperties(1024.0D, 80, 12),
                new MunitionPropertyComponents.ImpactProperties(0.25D, 2, 0, false, true, 0.0D, 5.0D, 0.1D, 0.45D, 0.75D, 0.2D, 0.05D, 0.24D),
                new MunitionPropertyComponents.EffectProperties(
                        true,
                        true,
                        true,
                        CBCMS_HE_ROCKET,
                        new MunitionPropertyComponents.ExplosionProperties(
                                MunitionPropertyComponents.ExplosionKind.CBC_SHELL,
                                7.0F,
                                false,
                                false
                        )
                ),
                new MunitionPropertyComponents.EntityDamageProperties(10.0F, false, true, true, 2.0F),
                new MunitionPropertyComponents.RocketMotionProperties(18.0D, 60, 0.5D, 4.0D, 0.0001D, 0.02D, 1.0D, 12)
        );
    }

    /**
     * Reads each section from its own key ("ballistics", "runtime", "impact", "effects", "damage")
     * and gives it the matching section of the fallback. Rocket motion alone goes through
     * rocketJson, which may return the whole top-level object. The constructor arguments must stay
     * in the same section order as in heRocketFallback.
     */
    private static APHERocketProperties parseRocket(JsonObject json, APHERocketProperties fallback) {
        return new APHERocketProperties(
                MunitionPropertyComponents.BallisticsProperties.fromJson(
                        MunitionPropertyComponents.optionalObject(json, "ballistics"),
                        fallback.ballistics()
                ),
                MunitionPropertyComponents.RuntimeProperties.fromJson(
                        MunitionPropertyComponents.optionalObject(json, "runtime"),
                        fallback.runtime()
                ),
                MunitionPropertyComponents.ImpactProperties.fromJson(
                        MunitionPropertyComponents.optionalObject(json, "impact"),
                        fallback.impact()
                ),
                MunitionPropertyComponents.EffectProperties.fromJson(
                        MunitionPropertyComponents.optionalObject(json, "effects"),
                        fallback.effects()
                ),
                MunitionPropertyComponents.EntityDamageProperties.fromJson(
                        MunitionPropertyComponents.optionalObject(json, "damage"),
                        fallback.damage()
                ),
                MunitionPropertyComponents.RocketMotionProperties.fromJson(
                        rocketJson(json),
                        fallback.rocket()
                )
        );
    }

    // Prefers a nested "rocket" object; otherwise accepts rocket keys placed at the top level.
    private static JsonObject rocketJson(JsonObject json) {
        // optionalObject returns an object even when the key is absent, since its size is checked
        // without a null test.
        JsonObject nested = MunitionPropertyComponents.optionalObject(json, "rocket");
        // A non-empty nested object wins even if rocket keys also sit at the top level. For
        // example, {"rocket":{"thrust_time":40},"thrust_time":10} yields the nested object, so 10
        // is ignored.
        if (nested.size() > 0) {
            return nested;
        }
        // Only these three keys mark the flat form. A flat config that sets only other rocket keys
        // misses this test and falls through to the empty nested object.
        if (json.has("steady_state_vel") || json.has("thrust_time") || json.has("explosion_cooldown")) {
            // Hands over the full top-level object, so the rocket parser also sees the other
            // sections' keys alongside the rocket ones.
            return json;
        }
        // Neither form is present, so the empty object is returned and the rocket section comes
        // entirely from what fromJson makes of the fallback.
        return nested;
    }

    /**
     * The six sections are written in a fixed order that readRocket must mirror exactly.
     * Reordering or adding a section on one side only would shift every later read on the other
     * side.
     */
    private static void writeRocket(RegistryFriendlyByteBuf buffer, APHERocketProperties properties) {
        MunitionPropertyComponents.writeBallistics(buffer, properties.ballistics());
        MunitionPropertyComponents.writeRuntime(buffer, properties.runtime());
        MunitionPropertyComponents.writeImpact(buffer, properties.impact());
        MunitionPropertyComponents.writeEffects(buffer, properties.effects());
        MunitionPropertyComponents.writeEntityDamage(buffer, properties.damage());
        MunitionPropertyComponents.writeRocketMotion(buffer, properties.rocket());
    }

    /**
     * Constructor arguments are evaluated left to right, so the sections are consumed from the
     * buffer in the order writeRocket produced them.
     */
    private static APHERocketProperties readRocket(RegistryFriendlyByteBuf buffer) {
        return new APHERocketProperties(
                MunitionPropertyComponents.readBallistics(buffer),
                MunitionPropertyComponents.readRuntime(buffer),
                MunitionPropertyComponents.readImpact(buffer),
                MunitionPropertyComponents.readEffects(buffer),
                MunitionPropertyComponents.readEntityDamage(buffer),
                MunitionPropertyComponents.readRocketMotion(buffer)
        );
    }

    /**
     * Does nothing with its argument. It exists only so register() can name each field.
     */
    private static void touch(Object ignored) {
    }
}
