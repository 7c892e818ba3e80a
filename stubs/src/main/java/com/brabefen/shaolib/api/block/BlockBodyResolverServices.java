// Stand-in for Shaolib's BlockBodyResolverServices: the installed block-to-body resolver (Sable's when present).
package com.brabefen.shaolib.api.block;

import com.brabefen.shaolib.compat.sable.SableBodyResolver;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class BlockBodyResolverServices {
    private static volatile BlockBodyResolver resolver = SableBodyResolver.INSTANCE;

    private BlockBodyResolverServices() {
    }

    public static BlockBodyResolver get() {
        return resolver;
    }

    public static void set(BlockBodyResolver next) {
        resolver = next == null ? BlockBodyResolver.NONE : next;
    }

    public static Optional<UUID> bodyId(Level level, BlockPos pos) {
        return resolver.bodyId(level, pos);
    }
}
