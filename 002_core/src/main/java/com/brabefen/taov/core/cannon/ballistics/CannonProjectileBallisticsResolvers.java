/*
 * Registry of pluggable resolvers that derive projectile ballistics from an item stack. inspect
 * asks the resolvers in registration order and returns the first non-empty answer, so an earlier
 * registration wins over a later one. The list is copy-on-write, so registering while another
 * thread is iterating does not disturb that iteration.
 */
package com.brabefen.taov.core.cannon.ballistics;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CannonProjectileBallisticsResolvers {

    private static final List<Resolver> RESOLVERS = new CopyOnWriteArrayList<>();

    private CannonProjectileBallisticsResolvers() {}

    /**
     * Skips a resolver that is already present by equals, so registering the same instance twice
     * leaves one entry. The check and the add are separate steps, however, not a single atomic
     * operation.
     */
    public static void register(@NotNull Resolver resolver) {
        if (!RESOLVERS.contains(resolver)) {
            RESOLVERS.add(resolver);
        }
    }

    public static @NotNull Optional<CannonProjectileBallistics> inspect(@Nullable Level level, @NotNull ItemStack stack) {
        // An empty stack never reaches any resolver.
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        for (Resolver resolver : RESOLVERS) {
            Optional<CannonProjectileBallistics> resolved = resolver.inspect(level, stack);
            if (resolved.isPresent()) {
                return resolved;
            }
        }
        return Optional.empty();
    }

    /**
     * Passes a null level, so resolvers must handle the case where no level is given.
     */
    public static @NotNull Optional<CannonProjectileBallistics> inspect(@NotNull ItemStack stack) {
        return inspect(null, stack);
    }

    @FunctionalInterface
    public interface Resolver {
        @NotNull
        Optional<CannonProjectileBallistics> inspect(@Nullable Level level, @NotNull ItemStack stack);
    }
}
