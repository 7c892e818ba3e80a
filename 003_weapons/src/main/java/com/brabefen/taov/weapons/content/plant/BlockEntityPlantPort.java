package com.brabefen.taov.weapons.content.plant;

import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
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

/**
 * Plant port of one weapon block entity, accepted in game ticks and in both physics substep
 * domains. Game-thread inputs and outputs take the physics path (sequence 0), so a port names its
 * type and schema and maps its inputs to the block entity; a port without outputs reads null.
 */
public abstract class BlockEntityPlantPort<B extends OnPhysicsBodyBlockEntity> implements GameThreadPlantPort, PhysicsSafePlantPort {
    protected final B blockEntity;
    private final EndpointId endpointId;
    private final ComponentTypeId type;
    private final ComponentSchema schema;

    protected BlockEntityPlantPort(@NotNull B blockEntity, @NotNull EndpointId endpointId,
                                   @NotNull ComponentTypeId type, @NotNull ComponentSchema schema) {
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
        this.type = type;
        this.schema = schema;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    @Override
    public EndpointAddress address() {
        // Before the block entity is in a level, the address falls back to the overworld without a
        // body id.
        Level level = blockEntity.getLevel();
        return level == null ? EndpointAddress.of(Level.OVERWORLD, blockEntity.getBlockPos())
                : EndpointAddress.of(level, blockEntity.getBlockPos()).withBody(blockEntity.physicsBodyId());
    }

    @Override
    public String deviceName() {
        return blockEntity.deviceName();
    }

    @Override
    public ComponentTypeId componentType() {
        return type;
    }

    @Override
    public ComponentSchema schema() {
        return schema;
    }

    @Override
    public boolean supportsDomain(ExecutionDomain domain) {
        return domain == ExecutionDomain.GAME_TICK
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        writePhysicsInput(port, value, 0L);
    }

    @Override
    public @Nullable SignalValue readOutput(String port) {
        return readPhysicsOutput(port);
    }

    @Override
    public @Nullable SignalValue readPhysicsOutput(String port) {
        return null;
    }
}
