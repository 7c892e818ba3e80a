/*
 * Declares the weapons module's munition projectile types as pairs of static constants. Each
 * template is built from an id string and a property type from TaovMunitionPropertyTypes, and a
 * ProjectileType is then made from that template. Java initializes these fields in textual order,
 * so each template exists before the type that reads it. The shared shrapnel pellet type also
 * exists before the two fragmenting templates that take it. Most types come from their projectile
 * class's createType, but the smoke shell is assembled in this class so that its state carries the
 * emitter from TaovSmokePayloadEmitters.
 */
package com.brabefen.taov.weapons.munitions;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.config.properties.APHERocketProperties;
import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.AutocannonProjectileProperties;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonIncendiaryShellProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonShellProperties;
import com.brabefen.shaolib.munitions.config.properties.FinStabilizedBombProperties;
import com.brabefen.shaolib.munitions.config.properties.FlakAutocannonProperties;
import com.brabefen.shaolib.munitions.config.properties.HEShellProperties;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelPelletProperties;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelShellProperties;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.shaolib.munitions.projectile.ap.APShellProjectile;
import com.brabefen.shaolib.munitions.projectile.ap.APShellState;
import com.brabefen.shaolib.munitions.projectile.autocannon.AutocannonProjectile;
import com.brabefen.shaolib.munitions.projectile.autocannon.AutocannonProjectileState;
import com.brabefen.shaolib.munitions.projectile.autocannon.MachineGunBulletProjectile;
import com.brabefen.shaolib.munitions.projectile.autocannon.MachineGunBulletState;
import com.brabefen.shaolib.munitions.projectile.autocannon.flak.FlakAutocannonProjectile;
import com.brabefen.shaolib.munitions.projectile.autocannon.flak.FlakAutocannonState;
import com.brabefen.shaolib.munitions.projectile.bomb.FinStabilizedBombProjectile;
import com.brabefen.shaolib.munitions.projectile.bomb.FinStabilizedBombState;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.DualCannonShellBehavior;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.DualCannonShellState;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.NormalDualCannonProjectiles;
import com.brabefen.shaolib.munitions.projectile.guided.GuidedMissileState;
import com.brabefen.shaolib.munitions.projectile.guided.SimpleHellFireMissileProjectile;
import com.brabefen.shaolib.munitions.projectile.guided.SimpleTauMissileProjectile;
import com.brabefen.shaolib.munitions.projectile.he.HEShellProjectile;
import com.brabefen.shaolib.munitions.projectile.he.HEShellState;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.rocket.APHERocketProjectile;
import com.brabefen.shaolib.munitions.projectile.rocket.APHERocketState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.shrapnel.ShrapnelPelletProjectile;
import com.brabefen.shaolib.munitions.projectile.shrapnel.ShrapnelPelletState;
import com.brabefen.shaolib.munitions.projectile.shrapnel.ShrapnelShellProjectile;
import com.brabefen.shaolib.munitions.projectile.shrapnel.ShrapnelShellState;
import com.brabefen.shaolib.munitions.projectile.smoke.SmokeShellBehavior;
import com.brabefen.shaolib.munitions.projectile.smoke.SmokeShellProjectile;
import com.brabefen.shaolib.munitions.projectile.smoke.SmokeShellState;
import com.brabefen.shaolib.munitions.projectile.template.FragmentingMunitionTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.PelletMunitionTemplateSettings;
import com.brabefen.taov.weapons.TaovWeapons;

public final class TaovMunitionsProjectiles {

    /**
     * Both rockets are built by APHERocketProjectile and differ only in the id and property type
     * passed to the builder, so any difference between the APHE and HE rockets comes from their
     * property types.
     */
    public static final MunitionProjectileTemplateSettings<APHERocketProperties> APHE_ROCKET_TEMPLATE =
        APHERocketProjectile.builder(TaovWeapons.id("aphe_rocket"), TaovMunitionPropertyTypes.APHE_ROCKET)
            .buildSettings();

    /**
     * createType reads the template, so this field has to stay below APHE_ROCKET_TEMPLATE; reading
     * a static field by its simple name before its declaration does not compile.
     */
    public static final ProjectileType<APHERocketState> APHE_ROCKET =
        APHERocketProjectile.createType(APHE_ROCKET_TEMPLATE);

    public static final MunitionProjectileTemplateSettings<APHERocketProperties> HE_ROCKET_TEMPLATE =
        APHERocketProjectile.builder(TaovWeapons.id("he_rocket"), TaovMunitionPropertyTypes.HE_ROCKET)
            .buildSettings();

    public static final ProjectileType<APHERocketState> HE_ROCKET =
        APHERocketProjectile.createType(HE_ROCKET_TEMPLATE);

    /**
     * Unlike the other builders, the bomb builder first takes a default template from
     * FinStabilizedBombProjectile: DEFAULT_APHE_TEMPLATE here and DEFAULT_HE_TEMPLATE for the HE
     * bomb, followed by the id and property type.
     */
    public static final MunitionProjectileTemplateSettings<FinStabilizedBombProperties> APHE_BOMB_TEMPLATE =
        FinStabilizedBombProjectile.builder(FinStabilizedBombProjectile.DEFAULT_APHE_TEMPLATE,
                TaovWeapons.id("aphe_bomb"), TaovMunitionPropertyTypes.APHE_BOMB)
            .buildSettings();

    public static final ProjectileType<FinStabilizedBombState> APHE_BOMB =
        FinStabilizedBombProjectile.createType(APHE_BOMB_TEMPLATE);

    public static final MunitionProjectileTemplateSettings<FinStabilizedBombProperties> HE_BOMB_TEMPLATE =
        FinStabilizedBombProjectile.builder(FinStabilizedBombProjectile.DEFAULT_HE_TEMPLATE,
                TaovWeapons.id("he_bomb"), TaovMunitionPropertyTypes.HE_BOMB)
            .buildSettings();

    public static final ProjectileType<FinStabilizedBombState> HE_BOMB =
        FinStabilizedBombProjectile.createType(HE_BOMB_TEMPLATE);

    /**
     * The machine gun bullet uses PelletMunitionTemplateSettings, the same settings type as the
     * shrapnel pellet, although it shares AutocannonProjectileProperties with the AP autocannon
     * below.
     */
    public static final PelletMunitionTemplateSettings<AutocannonProjectileProperties> MACHINE_GUN_BULLET_TEMPLATE =
        MachineGunBulletProjectile.builder(TaovWeapons.id("machine_gun_bullet"), TaovMunitionPropertyTypes.MACHINE_GUN_BULLET)
            .buildSettings();

    public static final ProjectileType<MachineGunBulletState> MACHINE_GUN_BULLET =
        MachineGunBulletProjectile.createType(MACHINE_GUN_BULLET_TEMPLATE);

    /**
     * This template uses the same properties type as the machine gun bullet but is a plain
     * MunitionProjectileTemplateSettings, so the two differ in settings type, builder class and
     * state type.
     */
    public static final MunitionProjectileTemplateSettings<AutocannonProjectileProperties> AP_AUTOCANNON_TEMPLATE =
        AutocannonProjectile.builder(TaovWeapons.id("ap_autocannon"), TaovMunitionPropertyTypes.AP_AUTOCANNON)
            .buildSettings();

    public static final ProjectileType<AutocannonProjectileState> AP_AUTOCANNON =
        AutocannonProjectile.createType(AP_AUTOCANNON_TEMPLATE);

    /**
     * This pellet type has to be declared before FLAK_AUTOCANNON_TEMPLATE and
     * CBC_SHRAPNEL_SHELL_TEMPLATE, because both pass CBC_SHRAPNEL_PELLET to their builders; moving
     * it below them would not compile.
     */
    public static final PelletMunitionTemplateSettings<ShrapnelPelletProperties> CBC_SHRAPNEL_PELLET_TEMPLATE =
        ShrapnelPelletProjectile.builder(TaovWeapons.id("cbc_shrapnel_pellet"), TaovMunitionPropertyTypes.CBC_SHRAPNEL_PELLET)
            .buildSettings();

    public static final ProjectileType<ShrapnelPelletState> CBC_SHRAPNEL_PELLET =
        ShrapnelPelletProjectile.createType(CBC_SHRAPNEL_PELLET_TEMPLATE);

    /**
     * A fragmenting template takes the pellet ProjectileType as its third argument, and its second
     * type parameter has to match that type's ShrapnelPelletState. As a result, the flak
     * autocannon and the shrapnel shell spawn the same pellet type with the same pellet property
     * values.
     */
    public static final FragmentingMunitionTemplateSettings<FlakAutocannonProperties, ShrapnelPelletState> FLAK_AUTOCANNON_TEMPLATE =
        FlakAutocannonProjectile.builder(TaovWeapons.id("flak_autocannon"), TaovMunitionPropertyTypes.FLAK_AUTOCANNON, CBC_SHRAPNEL_PELLET)
            .buildSettings();

    public static final ProjectileType<FlakAutocannonState> FLAK_AUTOCANNON =
        FlakAutocannonProjectile.createType(FLAK_AUTOCANNON_TEMPLATE);

    public static final MunitionProjectileTemplateSettings<SmokeShellProperties> SMOKE_SHELL_TEMPLATE =
        SmokeShellProjectile.builder(TaovWeapons.id("smoke_shell"), TaovMunitionPropertyTypes.SMOKE_SHELL)
            .buildSettings();

    /**
     * This type is built by createSmokeShellType rather than by SmokeShellProjectile.createType,
     * so each new state gets the MINECRAFT_SMOKE emitter. The call runs during class
     * initialization, which is when the type is registered with ShaolibProjectiles.
     */
    public static final ProjectileType<SmokeShellState> SMOKE_SHELL =
        createSmokeShellType(SMOKE_SHELL_TEMPLATE);

    /**
     * The two guided missiles share CommandGuidedMissileProperties and GuidedMissileState but are
     * built by different projectile classes, SimpleHellFireMissileProjectile and
     * SimpleTauMissileProjectile.
     */
    public static final MunitionProjectileTemplateSettings<CommandGuidedMissileProperties> HELLFIRE_MISSILE_TEMPLATE =
        SimpleHellFireMissileProjectile.builder(TaovWeapons.id("hellfire_missile"), TaovMunitionPropertyTypes.HELLFIRE_MISSILE)
            .buildSettings();

    public static final ProjectileType<GuidedMissileState> HELLFIRE_MISSILE =
        SimpleHellFireMissileProjectile.createType(HELLFIRE_MISSILE_TEMPLATE);

    public static final MunitionProjectileTemplateSettings<CommandGuidedMissileProperties> TAU_MISSILE_TEMPLATE =
        SimpleTauMissileProjectile.builder(TaovWeapons.id("tau_missile"), TaovMunitionPropertyTypes.TAU_MISSILE)
            .buildSettings();

    public static final ProjectileType<GuidedMissileState> TAU_MISSILE =
        SimpleTauMissileProjectile.createType(TAU_MISSILE_TEMPLATE);

    public static final MunitionProjectileTemplateSettings<APShellProperties> CBC_AP_SHELL_TEMPLATE =
        APShellProjectile.builder(TaovWeapons.id("cbc_ap_shell"), TaovMunitionPropertyTypes.CBC_AP_SHELL)
            .buildSettings();

    public static final ProjectileType<APShellState> CBC_AP_SHELL =
        APShellProjectile.createType(CBC_AP_SHELL_TEMPLATE);

    public static final MunitionProjectileTemplateSettings<HEShellProperties> CBC_HE_SHELL_TEMPLATE =
        HEShellProjectile.builder(TaovWeapons.id("cbc_he_shell"), TaovMunitionPropertyTypes.CBC_HE_SHELL)
            .buildSettings();

    public static final ProjectileType<HEShellState> CBC_HE_SHELL =
        HEShellProjectile.createType(CBC_HE_SHELL_TEMPLATE);

    public static final FragmentingMunitionTemplateSettings<ShrapnelShellProperties, ShrapnelPelletState> CBC_SHRAPNEL_SHELL_TEMPLATE =
        ShrapnelShellProjectile.builder(TaovWeapons.id("cbc_shrapnel_shell"), TaovMunitionPropertyTypes.CBC_SHRAPNEL_SHELL, CBC_SHRAPNEL_PELLET)
            .buildSettings();

    public static final ProjectileType<ShrapnelShellState> CBC_SHRAPNEL_SHELL =
        ShrapnelShellProjectile.createType(CBC_SHRAPNEL_SHELL_TEMPLATE);

    /**
     * Each dual cannon entry pairs a template from its own builder with a
     * DualCannonShellBehavior.Kind that is passed to createType on its own rather than read from
     * the template, so a new entry has to set both.
     */
    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> CBCMS_NORMAL_AP_SHOT_TEMPLATE =
        NormalDualCannonProjectiles.normalApShotBuilder(TaovWeapons.id("cbcms_normal_ap_shot"), TaovMunitionPropertyTypes.CBCMS_NORMAL_AP_SHOT)
            .buildSettings();

    public static final ProjectileType<DualCannonShellState> CBCMS_NORMAL_AP_SHOT =
        NormalDualCannonProjectiles.createType(CBCMS_NORMAL_AP_SHOT_TEMPLATE, DualCannonShellBehavior.Kind.AP_SHOT);

    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> CBCMS_NORMAL_HE_SHELL_TEMPLATE =
        NormalDualCannonProjectiles.normalHeShellBuilder(TaovWeapons.id("cbcms_normal_he_shell"), TaovMunitionPropertyTypes.CBCMS_NORMAL_HE_SHELL)
            .buildSettings();

    public static final ProjectileType<DualCannonShellState> CBCMS_NORMAL_HE_SHELL =
        NormalDualCannonProjectiles.createType(CBCMS_NORMAL_HE_SHELL_TEMPLATE, DualCannonShellBehavior.Kind.HE);

    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> CBCMS_NORMAL_ANTIAIR_HE_SHELL_TEMPLATE =
        NormalDualCannonProjectiles.normalAntiairHeShellBuilder(
            TaovWeapons.id("cbcms_normal_antiair_he_shell"), TaovMunitionPropertyTypes.CBCMS_NORMAL_ANTIAIR_HE_SHELL
        ).buildSettings();

    public static final ProjectileType<DualCannonShellState> CBCMS_NORMAL_ANTIAIR_HE_SHELL =
        NormalDualCannonProjectiles.createType(CBCMS_NORMAL_ANTIAIR_HE_SHELL_TEMPLATE, DualCannonShellBehavior.Kind.ANTIAIR_HE);

    /**
     * The AP shell and the APBC shell below both map to Kind.APHE; they differ in their builder
     * method and property type, not in their kind.
     */
    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> CBCMS_NORMAL_AP_SHELL_TEMPLATE =
        NormalDualCannonProjectiles.normalApShellBuilder(TaovWeapons.id("cbcms_normal_ap_shell"), TaovMunitionPropertyTypes.CBCMS_NORMAL_AP_SHELL)
            .buildSettings();

    public static final ProjectileType<DualCannonShellState> CBCMS_NORMAL_AP_SHELL =
        NormalDualCannonProjectiles.createType(CBCMS_NORMAL_AP_SHELL_TEMPLATE, DualCannonShellBehavior.Kind.APHE);

    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> CBCMS_NORMAL_APBC_SHELL_TEMPLATE =
        NormalDualCannonProjectiles.normalApbcShellBuilder(TaovWeapons.id("cbcms_normal_apbc_shell"), TaovMunitionPropertyTypes.CBCMS_NORMAL_APBC_SHELL)
            .buildSettings();

    public static final ProjectileType<DualCannonShellState> CBCMS_NORMAL_APBC_SHELL =
        NormalDualCannonProjectiles.createType(CBCMS_NORMAL_APBC_SHELL_TEMPLATE, DualCannonShellBehavior.Kind.APHE);

    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> CBCMS_NORMAL_SAP_SHELL_TEMPLATE =
        NormalDualCannonProjectiles.normalSapShellBuilder(TaovWeapons.id("cbcms_normal_sap_shell"), TaovMunitionPropertyTypes.CBCMS_NORMAL_SAP_SHELL)
            .buildSettings();

    public static final ProjectileType<DualCannonShellState> CBCMS_NORMAL_SAP_SHELL =
        NormalDualCannonProjectiles.createType(CBCMS_NORMAL_SAP_SHELL_TEMPLATE, DualCannonShellBehavior.Kind.SAP);

    /**
     * Only this entry uses DualCannonIncendiaryShellProperties, yet createType still returns a
     * DualCannonShellState type, with Kind.INCENDIARY.
     */
    public static final MunitionProjectileTemplateSettings<DualCannonIncendiaryShellProperties> CBCMS_NORMAL_INCENDIARY_HE_SHELL_TEMPLATE =
        NormalDualCannonProjectiles.normalIncendiaryHeShellBuilder(
            TaovWeapons.id("cbcms_normal_incendiary_he_shell"), TaovMunitionPropertyTypes.CBCMS_NORMAL_INCENDIARY_HE_SHELL
        ).buildSettings();

    public static final ProjectileType<DualCannonShellState> CBCMS_NORMAL_INCENDIARY_HE_SHELL =
        NormalDualCannonProjectiles.createType(CBCMS_NORMAL_INCENDIARY_HE_SHELL_TEMPLATE, DualCannonShellBehavior.Kind.INCENDIARY);

    private TaovMunitionsProjectiles() {
    }

    /**
     * Calling this method initializes the class first, so every template and type above is built,
     * and the smoke shell registered, before the body runs. Property types are then registered
     * before the dynamic APHE projectiles.
     */
    public static void register() {
        TaovMunitionPropertyTypes.register();
        DynamicApheProjectiles.register();
    }

    /**
     * Builds the smoke shell ProjectileType and returns the value given back by
     * ShaolibProjectiles.register.
     */
    private static ProjectileType<SmokeShellState> createSmokeShellType(
            MunitionProjectileTemplateSettings<SmokeShellProperties> template
    ) {
        // The builder copies the motion model, orientation sync, sync interval and maximum
        // lifetime from the template. It uses the property type for both the motion model and
        // SmokeShellBehavior, and pairs the FuzedShellData schema with FuzedShellSerializer.
        return ShaolibProjectiles.register(ProjectileType.builder(template.projectileId(), (projectile, level) -> {
                    // The factory ignores its projectile and level arguments and creates a new
                    // SmokeShellState on each call, so the emitter is set on every state it
                    // returns.
                    var state = new SmokeShellState();
                    state.setSmokePayloadEmitter(TaovSmokePayloadEmitters.MINECRAFT_SMOKE);
                    return state;
                })
                .schema(FuzedShellData.SCHEMA)
                .motionModel(MunitionMotionModels.configured(template.propertyType()))
                .orientationSync(template.orientationSync())
                .behavior(new SmokeShellBehavior(template.propertyType()))
                .serializer(new FuzedShellSerializer())
                .syncIntervalTicks(template.syncIntervalTicks())
                .maxLifetimeTicks(template.maxLifetimeTicks())
                .build());
    }
}
