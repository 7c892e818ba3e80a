/*
 * Supplies ballistic constants for cannon projectile items through a resolver hook. register must
 * be called before the resolver is consulted. For a BlockItem whose block is a big-cannon or
 * dual-cannon projectile block, inspect creates an entity of the associated type in the given
 * level, without adding it to the world. It then reads the entity's ballistic properties through
 * an accessor. The public inspect also accepts an existing projectile entity directly.
 */
package com.brabefen.taov.weapons.cannon;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.DualCannonProjectileBlock;
import com.brabefen.taov.core.cannon.ballistics.CannonProjectileBallistics;
import com.brabefen.taov.core.cannon.ballistics.CannonProjectileBallisticsResolvers;
import com.brabefen.taov.weapons.mixin.AbstractCannonProjectileAccessor;

import java.util.Optional;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public final class CbcCannonProjectileBallisticsResolver {
    /**
     * Stored once so that each register call hands over the identical resolver instance.
     */
    private static final CannonProjectileBallisticsResolvers.Resolver RESOLVER =
            CbcCannonProjectileBallisticsResolver::inspect;

    private CbcCannonProjectileBallisticsResolver() {
    }

    public static void register() {
        CannonProjectileBallisticsResolvers.register(RESOLVER);
    }

    private static @NotNull Optional<CannonProjectileBallistics> inspect(
            final @Nullable Level level,
            final @NotNull ItemStack stack
    ) {
        // A level is needed to create the entity, so a null level gives empty, as does any item
        // that is not a block item.
        if (level == null || !(stack.getItem() instanceof BlockItem blockItem))
            return Optional.empty();

        final EntityType<? extends AbstractCannonProjectile> entityType;
        if (blockItem.getBlock() instanceof ProjectileBlock<?> projectileBlock) {
            entityType = projectileBlock.getAssociatedEntityType();
        } else if (blockItem.getBlock() instanceof DualCannonProjectileBlock<?> dualCannonProjectileBlock) {
            entityType = dualCannonProjectileBlock.getAssociatedEntityType();
        } else {
            return Optional.empty();
        }

        // EntityType.create can return null; the public inspect maps that to empty.
        final AbstractCannonProjectile projectile = entityType.create(level);
        return inspect(projectile);
    }

    public static @NotNull Optional<CannonProjectileBallistics> inspect(final @Nullable AbstractCannonProjectile projectile) {
        if (projectile == null)
            return Optional.empty();

        // Drag is passed on unchanged, gravity with its sign flipped (a property value g becomes
        // -g), and the entity type's string form serves as the label.
        final BallisticPropertiesComponent properties = ((AbstractCannonProjectileAccessor) projectile)
                .taov$getBallisticProperties();
        return Optional.of(new CannonProjectileBallistics(
                properties.drag(),
                -properties.gravity(),
                projectile.getType().toString()
        ));
    }
}
