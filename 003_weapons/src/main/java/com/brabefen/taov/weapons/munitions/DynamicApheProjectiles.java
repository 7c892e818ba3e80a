/*
 * Registers two APHE projectile types whose munition properties are carried per projectile as an
 * encoded string. Each type gets its own schema extending the fuzed shell schema with a spawn-only
 * string field, and a resolver that decodes that field into AP shell or dual cannon properties.
 * The types reuse the settings of existing AP shell templates under new ids. All fields are static
 * and built in textual order when the class initializes.
 */
package com.brabefen.taov.weapons.munitions;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataAccessor;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSerializers;
import com.brabefen.shaolib.api.projectile.data.ProjectileSyncPolicy;
import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.projectile.ap.APShellProjectile;
import com.brabefen.shaolib.munitions.projectile.ap.APShellState;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.DualCannonShellBehavior;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.DualCannonShellState;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.NormalDualCannonProjectiles;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.taov.weapons.TaovWeapons;

public final class DynamicApheProjectiles {
    /**
     * Builder for the big cannon variant; it must have the field defined on it before build is
     * called below.
     */
    private static final ProjectileDataSchema.Builder CBC_SCHEMA_BUILDER =
            FuzedShellData.SCHEMA.extend();

    /**
     * Empty default means a projectile spawned without the field resolves to plain config
     * properties; spawn-only sync sends it once to clients.
     */
    public static final ProjectileDataAccessor<String> CBC_PROPERTIES = CBC_SCHEMA_BUILDER.define(
            "dynamic_properties",
            ProjectileDataSerializers.STRING,
            "",
            ProjectileSyncPolicy.SPAWN_ONLY
    );

    /**
     * Static initializers run top to bottom, so the define above is already on the builder when
     * this schema is built.
     */
    public static final ProjectileDataSchema CBC_SCHEMA = CBC_SCHEMA_BUILDER.build();

    /**
     * A second builder keeps the dual cannon schema separate even though it reuses the same field
     * key.
     */
    private static final ProjectileDataSchema.Builder CBCMS_SCHEMA_BUILDER =
            FuzedShellData.SCHEMA.extend();

    public static final ProjectileDataAccessor<String> CBCMS_PROPERTIES = CBCMS_SCHEMA_BUILDER.define(
            "dynamic_properties",
            ProjectileDataSerializers.STRING,
            "",
            ProjectileSyncPolicy.SPAWN_ONLY
    );

    public static final ProjectileDataSchema CBCMS_SCHEMA = CBCMS_SCHEMA_BUILDER.build();

    /**
     * Each projectile's string is decoded once through the AP shell property type and then cached
     * per instance.
     */
    public static final MunitionPropertyResolver<APShellProperties> CBC_RESOLVER =
            DynamicMunitionResolver.encoded(
                    TaovMunitionPropertyTypes.CBC_AP_SHELL,
                    CBC_PROPERTIES
            );

    public static final MunitionPropertyResolver<DualCannonShellProperties> CBCMS_RESOLVER =
            DynamicMunitionResolver.encoded(
                    TaovMunitionPropertyTypes.CBCMS_NORMAL_AP_SHELL,
                    CBCMS_PROPERTIES
            );

    /**
     * The type is built from a copy of the template settings, so only its id differs from the
     * stock AP shell.
     */
    public static final ProjectileType<APShellState> CBC_APHE =
            APShellProjectile.createType(
                    copy(
                            TaovMunitionsProjectiles.CBC_AP_SHELL_TEMPLATE,
                            "nbt_cbc_aphe"
                    ),
                    CBC_SCHEMA,
                    CBC_RESOLVER
            );

    /**
     * The dual cannon variant also passes the APHE kind, which the stock template does not carry
     * through the copy.
     */
    public static final ProjectileType<DualCannonShellState> CBCMS_APHE =
            NormalDualCannonProjectiles.createType(
                    copy(
                            TaovMunitionsProjectiles.CBCMS_NORMAL_AP_SHELL_TEMPLATE,
                            "nbt_dual_cannon_aphe"
                    ),
                    DualCannonShellBehavior.Kind.APHE,
                    CBCMS_SCHEMA,
                    CBCMS_RESOLVER
            );

    private DynamicApheProjectiles() {
    }

    /**
     * Calling this empty method forces class initialization, which builds every schema, resolver
     * and type above.
     */
    public static void register() {
    }

    /**
     * Copies property type, orientation sync, sync interval and lifetime unchanged; only the id is
     * replaced.
     */
    private static <P extends MunitionProperties> MunitionProjectileTemplateSettings<P> copy(
            final MunitionProjectileTemplateSettings<P> source,
            final String id) {
        return new MunitionProjectileTemplateSettings<>(
                TaovWeapons.id(id),
                source.propertyType(),
                source.orientationSync(),
                source.syncIntervalTicks(),
                source.maxLifetimeTicks()
        );
    }
}
