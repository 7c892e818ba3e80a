/*
 * Feeds an item stack into a mounted cannon contraption and returns the stack the insert call
 * hands back, passing the simulate flag through unchanged. Big cannons go straight to
 * CannonMountPoint.bigCannonInsert. Dual cannons call a static method on DualCannonMountPoint by
 * reflection, trying dualCannonInsertCustomized first and then dualCannonInsert. An empty stack, a
 * missing entity or contraption, or any other contraption type returns the input unchanged.
 */
package com.brabefen.taov.weapons.cannon;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedDualCannonContraption;
import com.cainiao1053.cbcmoreshells.cannons.dual_cannon.breeches.quick_firing_breech.DualCannonMountPoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.CannonMountPoint;

public final class CbcCannonLoader {
    private CbcCannonLoader() {
    }

    public static @NotNull ItemStack insert(
            final @NotNull ItemStack stack,
            final boolean simulate,
            final PitchOrientedContraptionEntity contraptionEntity
    ) {
        if (stack.isEmpty() || contraptionEntity == null || contraptionEntity.getContraption() == null)
            return stack;

        final Object contraption = contraptionEntity.getContraption();
        if (contraption instanceof MountedBigCannonContraption cannon)
            return CannonMountPoint.bigCannonInsert(stack, simulate, cannon, contraptionEntity);
        if (contraption instanceof MountedDualCannonContraption cannon)
            return dualCannonInsert(stack, simulate, cannon, contraptionEntity);
        return stack;
    }

    private static @NotNull ItemStack dualCannonInsert(
            final @NotNull ItemStack stack,
            final boolean simulate,
            final @NotNull MountedDualCannonContraption cannon,
            final @NotNull PitchOrientedContraptionEntity contraptionEntity
    ) {
        // Null here means the method does not exist, so the next name is tried. Any other result,
        // even the unchanged input, ends the chain.
        ItemStack resultStack = invokeDualInsert("dualCannonInsertCustomized", stack, simulate, cannon, contraptionEntity);
        if (resultStack != null)
            return resultStack;

        resultStack = invokeDualInsert("dualCannonInsert", stack, simulate, cannon, contraptionEntity);
        // If neither method exists, the input is returned untouched.
        return resultStack == null ? stack : resultStack;
    }

    /**
     * Returns null only when getMethod finds no public method of that name with exactly these four
     * parameter types; every other outcome returns a stack.
     */
    private static @Nullable ItemStack invokeDualInsert(
            final String methodName,
            final @NotNull ItemStack stack,
            final boolean simulate,
            final @NotNull MountedDualCannonContraption cannon,
            final @NotNull PitchOrientedContraptionEntity contraptionEntity
    ) {
        try {
            final Method method = DualCannonMountPoint.class.getMethod(
                    methodName,
                    ItemStack.class,
                    boolean.class,
                    MountedDualCannonContraption.class,
                    PitchOrientedContraptionEntity.class
            );
            // The null receiver calls the method as a static method.
            final Object result = method.invoke(null, stack, simulate, cannon, contraptionEntity);
            // A result that is not an ItemStack, including null, counts as nothing inserted.
            return result instanceof ItemStack itemStack ? itemStack : stack;
        } catch (NoSuchMethodException ignored) {
            return null;
        } catch (IllegalAccessException | LinkageError ignored) {
            // Access and linkage failures return the input, which also stops the fallback to the
            // second method name.
            return stack;
        } catch (InvocationTargetException exception) {
            // Unchecked exceptions and errors from the invoked method are rethrown unwrapped; a
            // checked cause is swallowed and the input is returned.
            final Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException)
                throw runtimeException;
            if (cause instanceof Error error)
                throw error;
            return stack;
        }
    }
}
