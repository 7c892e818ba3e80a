// Stand-in for Shaolib Munitions' MunitionProjectileTemplateSettings: id, property type and sync/lifetime settings a munition type is built from.
package com.brabefen.shaolib.munitions.projectile.template;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

public record MunitionProjectileTemplateSettings<P extends MunitionProperties>(
        ResourceLocation projectileId,
        MunitionPropertyType<P> propertyType,
        boolean orientationSync,
        int syncIntervalTicks,
        int maxLifetimeTicks
) {
    public static <P extends MunitionProperties> Builder<P> builder(ResourceLocation id, MunitionPropertyType<P> propertyType) {
        return new Builder<>(id, propertyType);
    }

    /** Sets up a new projectile of this template: flying state, and a nose along its velocity when orientation syncs. Every chunk counts as loaded, so the policy changes nothing. */
    public Consumer<ProjectileInstance> instanceInitializer(ProjectileChunkLoadPolicy policy) {
        return projectile -> {
            projectile.set(FuzedShellData.STATE, FuzedShellData.STATE_FLYING);
            if (orientationSync) {
                projectile.setOrientation(MunitionProjectileUtil.orientationFromVelocity(projectile.velocity()));
            }
        };
    }

    public static final class Builder<P extends MunitionProperties> {
        private final ResourceLocation id;
        private final MunitionPropertyType<P> propertyType;
        private boolean orientationSync;
        private int syncIntervalTicks = 1;
        private int maxLifetimeTicks = 200;

        private Builder(ResourceLocation id, MunitionPropertyType<P> propertyType) {
            this.id = id;
            this.propertyType = propertyType;
        }

        /** Starts from another template's settings, under a new id and property type. */
        public Builder<P> copyFrom(MunitionProjectileTemplateSettings<?> template) {
            return orientationSync(template.orientationSync()).syncIntervalTicks(template.syncIntervalTicks())
                    .maxLifetimeTicks(template.maxLifetimeTicks());
        }

        public Builder<P> orientationSync(boolean orientationSync) {
            this.orientationSync = orientationSync;
            return this;
        }

        public Builder<P> syncIntervalTicks(int syncIntervalTicks) {
            this.syncIntervalTicks = syncIntervalTicks;
            return this;
        }

        public Builder<P> maxLifetimeTicks(int maxLifetimeTicks) {
            this.maxLifetimeTicks = maxLifetimeTicks;
            return this;
        }

        public MunitionProjectileTemplateSettings<P> buildSettings() {
            return new MunitionProjectileTemplateSettings<>(id, propertyType, orientationSync, syncIntervalTicks, maxLifetimeTicks);
        }
    }
}
