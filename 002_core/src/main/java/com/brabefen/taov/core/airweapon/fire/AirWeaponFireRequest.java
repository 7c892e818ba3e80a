/*
 * Immutable bundle of everything needed to fire one air weapon on the server: level, weapon id,
 * definition, mount config and state, mount snapshot, aim direction, source block, dimension, body
 * id and a reason string. The compact constructor requires level and definition and derives every
 * other missing value from them, so the steps must run in order. Config comes from the
 * definition's defaults, state from that config, and the aim direction falls back to the mount
 * snapshot's heading. A second constructor accepts a read-only direction view and copies it into a
 * new vector before delegating.
 */
package com.brabefen.taov.core.airweapon.fire;

import com.brabefen.taov.core.airweapon.definition.AirWeaponDefinition;
import com.brabefen.taov.core.airweapon.identity.AirWeaponId;
import com.brabefen.taov.core.airweapon.mount.AirWeaponMountConfig;
import com.brabefen.taov.core.airweapon.mount.AirWeaponMountSnapshot;
import com.brabefen.taov.core.airweapon.mount.AirWeaponMountState;
import com.brabefen.taov.core.math.TaovVectors;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record AirWeaponFireRequest(
        ServerLevel level,
        AirWeaponId weaponId,
        AirWeaponDefinition definition,
        AirWeaponMountConfig config,
        AirWeaponMountState state,
        AirWeaponMountSnapshot mount,
        Vector3d directionInBody,
        BlockPos sourceBlock,
        ResourceKey<Level> sourceDimension,
        Optional<UUID> sourceBodyId,
        String reason
) {
    public AirWeaponFireRequest {
        Objects.requireNonNull(level, "level");
        weaponId = weaponId == null ? AirWeaponId.unknown() : weaponId;
        Objects.requireNonNull(definition, "definition");
        // Config must be resolved before state, because a ready state takes its remaining count
        // from config.maxRemain().
        config = config == null ? definition.defaultMountConfig() : config;
        state = state == null ? AirWeaponMountState.ready(config) : state;
        // The mount must be resolved before the direction line below, which reads its heading as
        // the fallback.
        mount = mount == null ? AirWeaponMountSnapshot.EMPTY : mount;
        directionInBody = TaovVectors.normalizeOrDefault(directionInBody, mount.headingInBody());
        // immutable() keeps a mutable position passed in from changing the stored source block
        // later.
        sourceBlock = sourceBlock == null ? BlockPos.ZERO : sourceBlock.immutable();
        // A missing source dimension defaults to the dimension of the level doing the firing.
        sourceDimension = sourceDimension == null ? level.dimension() : sourceDimension;
        sourceBodyId = sourceBodyId == null ? Optional.empty() : sourceBodyId;
        reason = reason == null ? "" : reason;
    }

    /**
     * Takes a Vector3dc and copies it into a new Vector3d, so the request never shares the
     * caller's vector.
     */
    public AirWeaponFireRequest(
            @NotNull ServerLevel level,
            @NotNull AirWeaponId weaponId,
            @NotNull AirWeaponDefinition definition,
            @NotNull AirWeaponMountConfig config,
            @NotNull AirWeaponMountState state,
            @NotNull AirWeaponMountSnapshot mount,
            @Nullable Vector3dc directionInBody,
            @NotNull BlockPos sourceBlock,
            @NotNull ResourceKey<Level> sourceDimension,
            @NotNull Optional<UUID> sourceBodyId,
            @Nullable String reason
    ) {
        this(
                level,
                weaponId,
                definition,
                config,
                state,
                mount,
                directionInBody == null ? null : new Vector3d(directionInBody),
                sourceBlock,
                sourceDimension,
                sourceBodyId,
                reason
        );
    }
}
