/*
 * Contract for a client HUD executor bound to one block entity class and one state type. The
 * runtime creates state on the first valid tick and then replaces it with whatever tick and
 * handleEvent return. contribute adds shared rings and cards to a frame sink, and renderOverlay
 * draws executor-specific graphics after all contributions are collected. onExit runs when a
 * source leaves the session and does nothing by default.
 */
package com.brabefen.taov.core.weaponhud.client;

import com.brabefen.taov.core.weaponhud.WeaponHudEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;

public interface WeaponHudExecutorType<B extends BlockEntity, S extends WeaponHudExecutorState> {

    @NotNull ResourceLocation id();
    @NotNull Class<B> sourceClass();
    @NotNull Class<S> stateClass();

    @NotNull S createState(@NotNull WeaponHudContext context, @NotNull B source);

    @NotNull S tick(
            @NotNull WeaponHudContext context,
            @NotNull B source,
            @NotNull S state
    );

    @NotNull S handleEvent(
            @NotNull WeaponHudContext context,
            @NotNull B source,
            @NotNull S state,
            @NotNull WeaponHudEvent event
    );

    void contribute(
            @NotNull WeaponHudComposeContext composeContext,
            @NotNull B source,
            @NotNull S state
    );

    void renderOverlay(
            @NotNull WeaponHudRenderContext renderContext,
            @NotNull B source,
            @NotNull S state
    );

    default void onExit(@NotNull WeaponHudContext context, @NotNull S state) {
    }
}
