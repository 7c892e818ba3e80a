/*
 * Builds the step that runs on each spawned shaolib fuzed shell: it may aim the shell along the
 * barrel, sets its tracer flag and fits a fuze into its server state. Fuze and tracer items come
 * from the mount config first. If the config has none, they come from what TaovWeaponPayloadItems
 * finds in the payload item.
 */
package com.brabefen.taov.weapons.air.shaolib;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.munitions.fuze.FuzedMunitionState;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.taov.core.airweapon.fire.AirWeaponFireRequest;
import com.brabefen.taov.weapons.air.TaovWeaponPayloadItems;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public final class ShaolibAirProjectileProcessors {
    private ShaolibAirProjectileProcessors() {
    }

    @NotNull
    public static <S extends ProjectileServerState> ShaolibProjectileProcessor.GenericProcessor<S> fuzedShell(
            boolean orientToBarrel,
            boolean defaultTracer
    ) {
        // Both flags are captured once per processor; the lambda then runs for each projectile
        // handle it is given.
        return (request, handle) -> {
            if (orientToBarrel) {
                handle.projectile().setOrientation(
                        MunitionProjectileUtil.orientationFromDirection(ShaolibAirProjectileRecipe.directionWorld(request))
                );
            }

            // Recipes pass defaultTracer true for autocannon rounds, so those always trace; for
            // the others, only a tracer item found in the config or payload turns the flag on.
            if (defaultTracer || !tracerItem(request).isEmpty()) {
                handle.projectile().set(FuzedShellData.TRACER, true);
            }

            ProjectileServerState state = handle.state();
            // A state that is not a FuzedMunitionState gets no fuze, but orientation and tracer
            // have already been applied above.
            if (state instanceof FuzedMunitionState fuzed) {
                installFuze(request, fuzed);
            }
        };
    }

    private static void installFuze(@NotNull AirWeaponFireRequest request, @NotNull FuzedMunitionState state) {
        TaovShaolibFuzeMapper.MappedFuze mapped = TaovShaolibFuzeMapper.map(fuzeItem(request));
        // An item the mapper cannot turn into a fuze stack leaves the shell unfuzed instead of
        // installing an empty fuze.
        if (mapped.stack().isEmpty()) {
            return;
        }

        state.installFuze(mapped.stack());
        // Runs only after installFuze, once the mapped fuze stack is in the state.
        mapped.applyInitialState(state);
    }

    @NotNull
    private static ItemStack fuzeItem(@NotNull AirWeaponFireRequest request) {
        // A fuze set explicitly in the config wins over anything inside the payload; copy also
        // maps a null config value to empty.
        ItemStack fuze = copy(request.config().fuzeItem());
        if (!fuze.isEmpty()) {
            return fuze;
        }

        ItemStack payload = request.config().payloadItem();
        return payload.isEmpty() ? ItemStack.EMPTY : TaovWeaponPayloadItems.fromPayload(payload).fuzeItem();
    }

    @NotNull
    private static ItemStack tracerItem(@NotNull AirWeaponFireRequest request) {
        ItemStack tracer = copy(request.config().tracerItem());
        if (!tracer.isEmpty()) {
            return tracer;
        }

        ItemStack payload = request.config().payloadItem();
        return payload.isEmpty() ? ItemStack.EMPTY : TaovWeaponPayloadItems.fromPayload(payload).tracerItem();
    }

    @NotNull
    private static ItemStack copy(ItemStack stack) {
        return stack == null ? ItemStack.EMPTY : stack.copy();
    }
}
