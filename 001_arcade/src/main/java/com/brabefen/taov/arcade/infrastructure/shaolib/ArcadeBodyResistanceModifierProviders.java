/*
 * Installs arcade multipliers on body explosion resistance and, when the munitions mod is loaded,
 * on body penetration resistance. For each kind, register wraps the library's existing modifier so
 * that its result is multiplied by the arcade factor for the body. multiplier is the one
 * computation both kinds share, and a lease accessor picks which factor it reads. The registered
 * flag is read and written only inside the synchronized register, which makes registration happen
 * once.
 */
package com.brabefen.taov.arcade.infrastructure.shaolib;

import com.brabefen.shaolib.api.explosion.BodyExplosionResistanceModifier;
import com.brabefen.shaolib.api.explosion.BodyExplosionResistanceModifierContext;
import com.brabefen.shaolib.api.explosion.BodyExplosionResistanceModifierServices;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;
import com.brabefen.taov.arcade.infrastructure.attachment.BodyResistanceModifierLease;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

public final class ArcadeBodyResistanceModifierProviders {
    private static final String SHAOLIB_MUNITIONS_MOD_ID = "shaolib_munitions";
    private static final String PENETRATION_PROVIDER_CLASS =
            "com.brabefen.taov.arcade.infrastructure.shaolib.ArcadeBodyPenetrationResistanceModifierProvider";
    /**
     * The flag is set before the registration steps run, so if a step throws, later calls still
     * return early and nothing is retried.
     */
    private static boolean registered;

    private ArcadeBodyResistanceModifierProviders() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        registerExplosionProvider();
        registerPenetrationProviderIfPresent();
    }

    /**
     * Multiplies the chosen factor across every active lease on the body, sanitizing each factor
     * through the lease and then the product. For example, leases with explosion factors 0.5 and
     * 0.8 give 0.4 before the final sanitize. No leases, a missing level or UUID, or the ground
     * body each give 1.0.
     */
    static double multiplier(
            ServerLevel level,
            UUID bodyUuid,
            ToDoubleFunction<BodyResistanceModifierLease> multiplier
    ) {
        Objects.requireNonNull(multiplier, "multiplier");
        if (level == null || bodyUuid == null) {
            return 1.0D;
        }
        // The attachment service looks leases up by a key made from the level's dimension and the
        // body UUID.
        BodyId bodyId = new BodyId(level.dimension(), bodyUuid);
        // The ground body never gets a modifier, so lease lookup is skipped for it.
        if (bodyId.isGround()) {
            return 1.0D;
        }
        double result = 1.0D;
        for (BodyResistanceModifierLease lease : ArcadeBodyRuntimeAttachmentService.activeBodyResistanceModifiers(level, bodyId)) {
            result *= BodyResistanceModifierLease.sanitizeMultiplier(multiplier.applyAsDouble(lease));
        }
        return BodyExplosionResistanceModifierServices.sanitize(result);
    }

    private static void registerExplosionProvider() {
        BodyExplosionResistanceModifier upstream = BodyExplosionResistanceModifierServices.get();
        BodyExplosionResistanceModifierServices.set(context ->
                BodyExplosionResistanceModifierServices.sanitize(
                        upstream.multiplier(context) * explosionMultiplier(context)
                )
        );
    }

    private static double explosionMultiplier(BodyExplosionResistanceModifierContext context) {
        if (context == null) {
            return 1.0D;
        }
        return multiplier(context.level(), context.bodyId(), BodyResistanceModifierLease::explosionResistanceMultiplier);
    }

    private static void registerPenetrationProviderIfPresent() {
        // Without the munitions mod, penetration resistance keeps whatever upstream modifier it
        // already has.
        if (!ModList.get().isLoaded(SHAOLIB_MUNITIONS_MOD_ID)) {
            return;
        }
        // Loaded reflectively so the munitions API classes are only touched when that mod is present.
        try {
            // register is static, so invoke gets a null target. LinkageError is caught as well, so
            // a failure to link the munitions API classes is only logged. The explosion provider
            // installed above stays in place either way.
            Class.forName(PENETRATION_PROVIDER_CLASS)
                    .getMethod("register")
                    .invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | LinkageError error) {
            TaovArcade.LOGGER.warn("Failed to register Shaolib munitions penetration resistance provider", error);
        }
    }
}
