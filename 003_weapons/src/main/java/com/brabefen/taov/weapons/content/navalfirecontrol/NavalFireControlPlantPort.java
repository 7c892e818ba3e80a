/*
 * Adapts a naval fire control block entity to the plant port interfaces for both game-thread and
 * physics-safe use. Identity, schema, device name and signal traffic are all forwarded to the
 * block entity. The physics read and write reuse the game-thread readOutput and applyInput, so
 * both domains reach the same block entity methods.
 */
package com.brabefen.taov.weapons.content.navalfirecontrol;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PhysicsSafePlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NavalFireControlPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {

    /**
     * Reported by componentType for every instance, regardless of the block entity.
     */
    public static final ComponentTypeId TYPE = ComponentTypeId.of("taov_weapons:plant/naval_fire_control");

    private final NavalFireControlBlockEntity blockEntity;
    private final EndpointId endpointId;

    public NavalFireControlPlantPort(
        @NotNull
        NavalFireControlBlockEntity blockEntity,
        @NotNull EndpointId endpointId
    ) {
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    /**
     * Without a level, the address falls back to the overworld at the block position and carries
     * no body id. With a level, it also carries the block's physics body id.
     */
    @Override
    public EndpointAddress address() {
        var level = blockEntity.getLevel();
        if (level == null) {
            return EndpointAddress.of(Level.OVERWORLD, blockEntity.getBlockPos());
        }
        return EndpointAddress.of(level, blockEntity.getBlockPos()).withBody(blockEntity.physicsBodyId());
    }

    public String deviceName() {
        return blockEntity.deviceName();
    }

    @Override
    public ComponentTypeId componentType() {
        return TYPE;
    }

    @Override
    public ComponentSchema schema() {
        return blockEntity.plantSchema();
    }

    /**
     * Accepts the game tick and both physics substep domains, read-only and control; any other
     * domain is refused.
     */
    @Override
    public boolean supportsDomain(ExecutionDomain domain) {
        return domain == ExecutionDomain.GAME_TICK
            || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
            || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        blockEntity.applyPlantInput(port, value);
    }

    @Nullable
    @Override
    public SignalValue readOutput(String port) {
        return blockEntity.readPlantOutput(port);
    }

    /**
     * Takes the same path as a game-thread input.
     */
    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        applyInput(port, value);
    }

    @Nullable
    @Override
    public SignalValue readPhysicsOutput(String port) {
        return readOutput(port);
    }
}
