/*
 * Registers a client-side behavior for each munition projectile type through
 * ClientProjectileBehaviors, pairing a projectile key with its property type and a
 * CbcShellClientSpec. Each spec names a block id in either the createbigcannons or cbcmoreshells
 * namespace, plus a block-state supplier. register() makes every binding, and the private helpers
 * only build the specs and ids it passes in. emitGuidedExhaust is the one flight-particle callback
 * defined here; guidedSpec appends it, so only the Hellfire missile gets it. It spawns flame,
 * smoke and crit particles behind the missile until its thrust time runs out.
 */
package com.brabefen.taov.weapons.munitions;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.APHERocketProperties;
import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.FinStabilizedBombProperties;
import com.brabefen.shaolib.munitions.config.properties.HEShellProperties;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelShellProperties;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.ap.client.APShellClientBehavior;
import com.brabefen.shaolib.munitions.projectile.autocannon.client.AutocannonClientSpec;
import com.brabefen.shaolib.munitions.projectile.autocannon.client.AutocannonProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.bomb.client.FinStabilizedBombClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.client.DualCannonShellClientBehavior;
import com.brabefen.shaolib.munitions.projectile.guided.client.GuidedMissileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.he.client.HEShellClientBehavior;
import com.brabefen.shaolib.munitions.projectile.shrapnel.client.ShrapnelPelletClientBehavior;
import com.brabefen.shaolib.munitions.projectile.shrapnel.client.ShrapnelShellClientBehavior;
import com.brabefen.shaolib.munitions.projectile.smoke.client.SmokeShellClientBehavior;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehaviors;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.munitions.client.rocket.RocketExhaustLayout;
import com.brabefen.taov.weapons.munitions.client.rocket.TaovGuidedMissileClientBehavior;
import com.brabefen.taov.weapons.munitions.client.rocket.TaovRocketClientBehavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Static-only holder: the final class and private constructor mean no instance is ever made, and
 * all state is the four constant ids below.
 */
public final class TaovMunitionsProjectileClient {
    /**
     * These cbcmoreshells ids are passed to rocketSpec and bombSpec as the block ids for the two
     * rockets and two bombs.
     */
    private static final ResourceLocation CBCMS_APHE_ROCKET = ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "aphe_rocket");
    private static final ResourceLocation CBCMS_HE_ROCKET = ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "he_rocket");
    private static final ResourceLocation CBCMS_APHE_BOMB = ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "aphe_bomb");
    private static final ResourceLocation CBCMS_HE_BOMB = ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "he_bomb");

    private TaovMunitionsProjectileClient() {
    }

    /**
     * Each call binds one projectile key to one behavior instance, so the order of the calls does
     * not link one registration to another. The 0.55 given to RocketExhaustLayout.axial is the
     * same factor emitGuidedExhaust uses for its nozzle offset.
     */
    public static void register() {
        // Both dynamic APHE entries pair a resolver from DynamicApheProjectiles with a base block
        // id: createbigcannons:ap_shell here and cbcmoreshells:normal_ap_shell below.
        ClientProjectileBehaviors.register(
                DynamicApheProjectiles.CBC_APHE,
                new DynamicApheClientBehavior<>(DynamicApheProjectiles.CBC_RESOLVER, cbcBlock("ap_shell"))
        );
        ClientProjectileBehaviors.register(
                DynamicApheProjectiles.CBCMS_APHE,
                new DynamicApheClientBehavior<>(DynamicApheProjectiles.CBCMS_RESOLVER, cbcmoreshellsBlock("normal_ap_shell"))
        );

        // Rockets get rocketSpec, whose flight-particle callback is empty, so any in-flight
        // visuals must come from TaovRocketClientBehavior and its exhaust layout.
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.APHE_ROCKET,
                new TaovRocketClientBehavior(TaovMunitionPropertyTypes.APHE_ROCKET, rocketSpec(CBCMS_APHE_ROCKET), RocketExhaustLayout.axial(0.55))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.HE_ROCKET,
                new TaovRocketClientBehavior(TaovMunitionPropertyTypes.HE_ROCKET, rocketSpec(CBCMS_HE_ROCKET), RocketExhaustLayout.axial(0.55))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.APHE_BOMB,
                new FinStabilizedBombClientBehavior(TaovMunitionPropertyTypes.APHE_BOMB, bombSpec(CBCMS_APHE_BOMB))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.HE_BOMB,
                new FinStabilizedBombClientBehavior(TaovMunitionPropertyTypes.HE_BOMB, bombSpec(CBCMS_HE_BOMB))
        );
        // The machine gun uses AutocannonClientSpec.machineGun(), while the AP and flak autocannon
        // rounds share AutocannonClientSpec.autocannon().
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.MACHINE_GUN_BULLET,
                new AutocannonProjectileClientBehavior(TaovMunitionPropertyTypes.MACHINE_GUN_BULLET, AutocannonClientSpec.machineGun())
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.AP_AUTOCANNON,
                new AutocannonProjectileClientBehavior(TaovMunitionPropertyTypes.AP_AUTOCANNON, AutocannonClientSpec.autocannon())
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.FLAK_AUTOCANNON,
                new AutocannonProjectileClientBehavior(TaovMunitionPropertyTypes.FLAK_AUTOCANNON, AutocannonClientSpec.autocannon())
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.SMOKE_SHELL,
                new SmokeShellClientBehavior(TaovMunitionPropertyTypes.SMOKE_SHELL, smokeShellSpec())
        );
        // Hellfire uses the library guided behavior with guidedSpec, which adds emitGuidedExhaust.
        // Tau instead uses guidedVisualSpec with no spec particles, plus a function that turns a
        // nozzle offset into a rotating-cross layout with 12.0 as its second argument.
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.HELLFIRE_MISSILE,
                new GuidedMissileClientBehavior(TaovMunitionPropertyTypes.HELLFIRE_MISSILE, guidedSpec(TaovWeapons.id("hellfire_missile")))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.TAU_MISSILE,
                new TaovGuidedMissileClientBehavior<>(
                        TaovMunitionPropertyTypes.TAU_MISSILE,
                        guidedVisualSpec(TaovWeapons.id("tau_missile")),
                        nozzleOffset -> RocketExhaustLayout.rotatingCross(nozzleOffset, 12.0)
                )
        );

        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBC_AP_SHELL,
                new APShellClientBehavior(TaovMunitionPropertyTypes.CBC_AP_SHELL, cbcShellSpec(cbcBlock("ap_shell")))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBC_HE_SHELL,
                new HEShellClientBehavior(TaovMunitionPropertyTypes.CBC_HE_SHELL, cbcHeShellSpec(cbcBlock("he_shell")))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBC_SHRAPNEL_SHELL,
                new ShrapnelShellClientBehavior(TaovMunitionPropertyTypes.CBC_SHRAPNEL_SHELL, cbcShrapnelSpec(cbcBlock("shrapnel_shell")))
        );
        // Unlike the other registrations, the pellet behavior takes no property type, only the
        // behavior's own default client spec.
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBC_SHRAPNEL_PELLET,
                new ShrapnelPelletClientBehavior(ShrapnelPelletClientBehavior.DEFAULT_CLIENT_SPEC)
        );
        // Dual-cannon shells take a cbcmoreshells block id directly rather than a
        // CbcShellClientSpec; the normal_ap_shell id is also used by the dynamic APHE entry above.
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBCMS_NORMAL_AP_SHOT,
                new DualCannonShellClientBehavior(TaovMunitionPropertyTypes.CBCMS_NORMAL_AP_SHOT, cbcmoreshellsBlock("normal_ap_shot"))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBCMS_NORMAL_HE_SHELL,
                new DualCannonShellClientBehavior(TaovMunitionPropertyTypes.CBCMS_NORMAL_HE_SHELL, cbcmoreshellsBlock("normal_he_shell"))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBCMS_NORMAL_ANTIAIR_HE_SHELL,
                new DualCannonShellClientBehavior(TaovMunitionPropertyTypes.CBCMS_NORMAL_ANTIAIR_HE_SHELL, cbcmoreshellsBlock("normal_antiair_he_shell"))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBCMS_NORMAL_AP_SHELL,
                new DualCannonShellClientBehavior(TaovMunitionPropertyTypes.CBCMS_NORMAL_AP_SHELL, cbcmoreshellsBlock("normal_ap_shell"))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBCMS_NORMAL_APBC_SHELL,
                new DualCannonShellClientBehavior(TaovMunitionPropertyTypes.CBCMS_NORMAL_APBC_SHELL, cbcmoreshellsBlock("normal_apbc_shell"))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBCMS_NORMAL_SAP_SHELL,
                new DualCannonShellClientBehavior(TaovMunitionPropertyTypes.CBCMS_NORMAL_SAP_SHELL, cbcmoreshellsBlock("normal_sap_shell"))
        );
        ClientProjectileBehaviors.register(
                TaovMunitionsProjectiles.CBCMS_NORMAL_INCENDIARY_HE_SHELL,
                new DualCannonShellClientBehavior(TaovMunitionPropertyTypes.CBCMS_NORMAL_INCENDIARY_HE_SHELL, cbcmoreshellsBlock("normal_incendiary_he_shell"))
        );
    }

    /**
     * Passes an empty callback to withFlightParticles, where guidedSpec uses
     * appendFlightParticles, so the rocket spec itself adds no flight particles.
     */
    private static CbcShellClientSpec<APHERocketProperties> rocketSpec(ResourceLocation blockId) {
        return CbcShellClientSpec.cbc(blockId, Blocks.DISPENSER::defaultBlockState)
                .withFlightParticles((context, projectile, state, properties) -> {
                });
    }

    /**
     * The method reference defers Blocks.TNT.defaultBlockState() until the spec calls it. TNT is
     * chosen for the bomb, HE and shrapnel specs, and DISPENSER for the AP, smoke, rocket and
     * guided specs.
     */
    private static CbcShellClientSpec<FinStabilizedBombProperties> bombSpec(ResourceLocation blockId) {
        return CbcShellClientSpec.cbc(blockId, Blocks.TNT::defaultBlockState);
    }

    /**
     * The only spec that adds particle emission of its own, through emitGuidedExhaust.
     */
    private static CbcShellClientSpec<CommandGuidedMissileProperties> guidedSpec(ResourceLocation blockId) {
        return CbcShellClientSpec.cbc(blockId, Blocks.DISPENSER::defaultBlockState)
                .appendFlightParticles(TaovMunitionsProjectileClient::emitGuidedExhaust);
    }

    /**
     * Same block and state supplier as guidedSpec, but with an empty flight-particle callback in
     * place of the appended exhaust.
     */
    private static CbcShellClientSpec<CommandGuidedMissileProperties> guidedVisualSpec(ResourceLocation blockId) {
        return CbcShellClientSpec.cbc(blockId, Blocks.DISPENSER::defaultBlockState)
                .withFlightParticles((context, projectile, state, properties) -> {
                });
    }

    private static CbcShellClientSpec<APShellProperties> cbcShellSpec(ResourceLocation blockId) {
        return CbcShellClientSpec.cbc(blockId, Blocks.DISPENSER::defaultBlockState);
    }

    private static CbcShellClientSpec<HEShellProperties> cbcHeShellSpec(ResourceLocation blockId) {
        return CbcShellClientSpec.cbc(blockId, Blocks.TNT::defaultBlockState);
    }

    /**
     * The only spec helper with a fixed id, createbigcannons:smoke_shell, so it takes no argument.
     */
    private static CbcShellClientSpec<SmokeShellProperties> smokeShellSpec() {
        return CbcShellClientSpec.cbc(cbcBlock("smoke_shell"), Blocks.DISPENSER::defaultBlockState);
    }

    private static CbcShellClientSpec<ShrapnelShellProperties> cbcShrapnelSpec(ResourceLocation blockId) {
        return CbcShellClientSpec.cbc(blockId, Blocks.TNT::defaultBlockState);
    }

    /**
     * Builds an id in the createbigcannons namespace, for example cbcBlock("ap_shell") gives
     * createbigcannons:ap_shell.
     */
    private static ResourceLocation cbcBlock(String path) {
        return ResourceLocation.fromNamespaceAndPath("createbigcannons", path);
    }

    /**
     * Same as cbcBlock but in the cbcmoreshells namespace, for example "normal_he_shell" gives
     * cbcmoreshells:normal_he_shell.
     */
    private static ResourceLocation cbcmoreshellsBlock(String path) {
        return ResourceLocation.fromNamespaceAndPath("cbcmoreshells", path);
    }

    /**
     * Flight-particle callback with the four-argument shape the spec expects; it uses the level
     * from context and reads age, orientation, position and velocity from projectile, but not
     * state.
     */
    private static void emitGuidedExhaust(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state,
            CommandGuidedMissileProperties properties
    ) {
        // Exhaust only while thrusting: with thrustTicks 40 particles appear at ages 0 to 39, and
        // with thrustTicks 0 none ever appear.
        if (projectile.ageTicks() >= properties.commandGuided().thrustTicks()) {
            return;
        }

        // Prefers the projectile's own orientation and only derives one from velocity when none is
        // present.
        Quaterniond orientation = projectile.orientation()
                .orElseGet(() -> MunitionProjectileUtil.orientationFromVelocity(projectile.velocity()));
        // Rotating the unit +Z vector by the orientation treats +Z as the missile's nose direction
        // in world space.
        Vector3d forwardVector = orientation.transform(new Vector3d(0.0, 0.0, 1.0));
        Vec3 forward = MunitionProjectileUtil.toVec3(forwardVector);
        // Puts the nozzle 0.55 of the missile length behind its position, so a length of 2.0 gives
        // an offset of 1.1 blocks along -forward.
        double nozzleOffset = properties.commandGuided().length() * 0.55;
        Vec3 nozzle = projectile.position().subtract(forward.scale(nozzleOffset));
        // Exhaust speed is 1.5% of the reversed velocity plus a 0.08 push backward. For velocity
        // (0,0,4) and forward (0,0,1) this is (0,0,-0.06) minus (0,0,0.08), giving (0,0,-0.14).
        Vec3 exhaust = projectile.velocity().scale(-0.015).subtract(forward.scale(0.08));

        context.level().addParticle(ParticleTypes.FLAME, nozzle.x, nozzle.y, nozzle.z, exhaust.x, exhaust.y, exhaust.z);
        // Smoke drifts at 0.45 of the flame speed, so the -0.14 example becomes -0.063.
        context.level().addParticle(ParticleTypes.SMOKE, nozzle.x, nozzle.y, nozzle.z, exhaust.x * 0.45, exhaust.y * 0.45, exhaust.z * 0.45);
        // Crits spawn only on even ages, which is every other call when the callback runs once per
        // tick. Their speed is 0.2 of the exhaust, -0.028 in the example above.
        if (projectile.ageTicks() % 2 == 0) {
            context.level().addParticle(ParticleTypes.CRIT, nozzle.x, nozzle.y, nozzle.z, exhaust.x * 0.2, exhaust.y * 0.2, exhaust.z * 0.2);
        }
    }
}
