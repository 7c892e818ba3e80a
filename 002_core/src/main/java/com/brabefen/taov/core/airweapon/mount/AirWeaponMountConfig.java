/*
 * Per-mount firing settings: toss offset, muzzle velocity, spread, body velocity flags, gravity
 * flag, lifetime, capacity, cooldowns and fuze, tracer and payload items. The compact constructor
 * clamps negative numbers to zero and copies the vector and item stacks, so a config does not
 * share the caller's mutable objects. Configs are built from definition defaults through
 * fromDefaults, changed only by building a new record through withTossOffset, and feed physics
 * through launchEnvelope. A twelve-argument constructor leaves the payload empty.
 */
package com.brabefen.taov.core.airweapon.mount;

import com.brabefen.taov.core.airweapon.physics.AirLaunchEnvelope;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record AirWeaponMountConfig(
        Vector3d tossOffsetInBody,
        double muzzleVelocity,
        boolean addBodyVelocity,
        boolean addBodyAngularVelocity,
        double spread,
        boolean noGravity,
        int lifeTime,
        int maxRemain,
        int fireCooldownTicks,
        int reloadCooldownTicks,
        ItemStack fuzeItem,
        ItemStack tracerItem,
        ItemStack payloadItem
) {
    public AirWeaponMountConfig {
        // Copied so later changes to the caller's vector do not reach this config.
        tossOffsetInBody = tossOffsetInBody == null ? new Vector3d() : new Vector3d(tossOffsetInBody);
        // Negative velocity, spread, lifetime, capacity or cooldown is clamped to zero; for
        // example a spread of -0.5 is stored as 0.0.
        muzzleVelocity = Math.max(0.0, muzzleVelocity);
        spread = Math.max(0.0, spread);
        lifeTime = Math.max(0, lifeTime);
        maxRemain = Math.max(0, maxRemain);
        fireCooldownTicks = Math.max(0, fireCooldownTicks);
        reloadCooldownTicks = Math.max(0, reloadCooldownTicks);
        // Null stacks become ItemStack.EMPTY and others are copied, so callers can keep changing
        // their own stacks.
        fuzeItem = copy(fuzeItem);
        tracerItem = copy(tracerItem);
        payloadItem = copy(payloadItem);
    }

    /**
     * Shorter form for mounts with no payload item; the payload is set to ItemStack.EMPTY.
     */
    public AirWeaponMountConfig(
            Vector3d tossOffsetInBody,
            double muzzleVelocity,
            boolean addBodyVelocity,
            boolean addBodyAngularVelocity,
            double spread,
            boolean noGravity,
            int lifeTime,
            int maxRemain,
            int fireCooldownTicks,
            int reloadCooldownTicks,
            ItemStack fuzeItem,
            ItemStack tracerItem
    ) {
        this(
                tossOffsetInBody,
                muzzleVelocity,
                addBodyVelocity,
                addBodyAngularVelocity,
                spread,
                noGravity,
                lifeTime,
                maxRemain,
                fireCooldownTicks,
                reloadCooldownTicks,
                fuzeItem,
                tracerItem,
                ItemStack.EMPTY
        );
    }

    /**
     * Starts with a zero toss offset and empty fuze, tracer and payload items; only the numeric
     * and flag fields come from the defaults, which fall back to the standard set when null.
     */
    public static @NotNull AirWeaponMountConfig fromDefaults(@Nullable AirWeaponMountDefaults defaults) {
        AirWeaponMountDefaults resolved = defaults == null ? AirWeaponMountDefaults.standard() : defaults;
        return new AirWeaponMountConfig(
                new Vector3d(),
                resolved.muzzleVelocity(),
                resolved.addBodyVelocity(),
                resolved.addBodyAngularVelocity(),
                resolved.spread(),
                resolved.noGravity(),
                resolved.lifeTime(),
                resolved.maxRemain(),
                resolved.fireCooldownTicks(),
                resolved.reloadCooldownTicks(),
                ItemStack.EMPTY,
                ItemStack.EMPTY,
                ItemStack.EMPTY
        );
    }

    /**
     * Bundles only the four values that affect launch velocity: muzzle velocity, spread and the
     * two body-velocity flags.
     */
    public @NotNull AirLaunchEnvelope launchEnvelope() {
        return new AirLaunchEnvelope(muzzleVelocity, spread, addBodyVelocity, addBodyAngularVelocity);
    }

    /**
     * Returns a new config with only the offset changed; null means a zero offset. The item stacks
     * are copied again by the constructor.
     */
    public @NotNull AirWeaponMountConfig withTossOffset(@Nullable Vector3dc value) {
        return new AirWeaponMountConfig(
                value == null ? new Vector3d() : new Vector3d(value),
                muzzleVelocity,
                addBodyVelocity,
                addBodyAngularVelocity,
                spread,
                noGravity,
                lifeTime,
                maxRemain,
                fireCooldownTicks,
                reloadCooldownTicks,
                fuzeItem,
                tracerItem,
                payloadItem
        );
    }

    private static @NotNull ItemStack copy(@Nullable ItemStack stack) {
        return stack == null ? ItemStack.EMPTY : stack.copy();
    }
}
