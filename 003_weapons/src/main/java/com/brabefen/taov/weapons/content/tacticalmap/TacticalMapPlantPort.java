/*
 * Presents a tactical map block entity as a plant endpoint that can be driven from both the game
 * thread and physics substeps. Name, schema, inputs and outputs all pass straight through to the
 * block entity. The physics write and read calls go through the same input and output methods as
 * the game-thread calls, so both domains share whatever state the block entity holds. The address
 * is built from the block entity's level and position.
 */
package com.brabefen.taov.weapons.content.tacticalmap;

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

public final class TacticalMapPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("taov_weapons:plant/tactical_map");

    private final TacticalMapBlockEntity blockEntity;
    private final EndpointId endpointId;

    public TacticalMapPlantPort(@NotNull TacticalMapBlockEntity blockEntity, @NotNull EndpointId endpointId) {
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    @Override
    public EndpointAddress address() {
        // A block entity can exist before it has a level. In that case the address falls back to
        // the overworld dimension at the same block position and carries no body id. Once a level
        // is set, the physics body id is attached.
        Level level = blockEntity.getLevel();
        if (level == null) {
            return EndpointAddress.of(Level.OVERWORLD, blockEntity.getBlockPos());
        }
        return EndpointAddress.of(level, blockEntity.getBlockPos())
            .withBody(blockEntity.physicsBodyId());
    }

    @Override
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

    @Override
    public boolean supportsDomain(ExecutionDomain domain) {
        // Accepts the game tick and both physics substep domains, read-only and control. Any other
        // domain returns false.
        return domain == ExecutionDomain.GAME_TICK
            || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
            || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        blockEntity.applyPlantInput(port, value);
    }

    @Override
    public @Nullable SignalValue readOutput(String port) {
        return blockEntity.readPlantOutput(port);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // Physics writes reuse the game-thread input path, so both kinds of write end up in the
        // block entity's plant input handling.
        applyInput(port, value);
    }

    @Override
    public @Nullable SignalValue readPhysicsOutput(String port) {
        // Returns exactly what the game-thread read returns, including null.
        return readOutput(port);
    }
}
