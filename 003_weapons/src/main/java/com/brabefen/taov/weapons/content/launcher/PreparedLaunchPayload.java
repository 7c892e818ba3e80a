/*
 * Pairs a mapped projectile with the stack it came from and records whether that stack has already
 * been taken out. restoreIfConsumed runs the supplied restore action only for the consumed form.
 */
package com.brabefen.taov.weapons.content.launcher;

import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper.MappedProjectile;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public record PreparedLaunchPayload(
        MappedProjectile projectile,
        ItemStack sourceStack,
        boolean consumed,
        Runnable restore
) {

    private static final Runnable NO_RESTORE = () -> {
    };

    public PreparedLaunchPayload {
        // The stack is copied so that later changes to the caller's stack do not show here; null
        // becomes EMPTY.
        sourceStack = sourceStack == null ? ItemStack.EMPTY : sourceStack.copy();
        restore = restore == null ? NO_RESTORE : restore;
    }

    public static @NotNull PreparedLaunchPayload virtual(
            @NotNull MappedProjectile projectile,
            @NotNull ItemStack sourceStack
    ) {
        // The virtual form is never marked consumed, so restoreIfConsumed does nothing for it.
        return new PreparedLaunchPayload(projectile, sourceStack, false, NO_RESTORE);
    }

    public static @NotNull PreparedLaunchPayload consumed(
            @NotNull MappedProjectile projectile,
            @NotNull ItemStack sourceStack,
            @NotNull Runnable restore
    ) {
        return new PreparedLaunchPayload(projectile, sourceStack, true, restore);
    }

    public void restoreIfConsumed() {
        if (consumed) {
            restore.run();
        }
    }
}
