package com.brabefen.taov.weapons.content.helm;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PhysicsSafePlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.List;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plant port of the player helm: drive and pivot inputs, the same levers side redstone moves.
 */
public final class PlayerHelmPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("taov_weapons:plant/player_helm");
    /**
     * Both take -1..1: DRIVE is thrust (negative astern), PIVOT turns left for positive values.
     */
    public static final String DRIVE = "drive";
    public static final String PIVOT = "pivot";
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(PortDef.input(DRIVE, SignalType.REAL), PortDef.input(PIVOT, SignalType.REAL)),
            List.of()
    );

    private final PlayerHelmBlockEntity blockEntity;
    private final EndpointId endpointId;

    public PlayerHelmPlantPort(@NotNull PlayerHelmBlockEntity blockEntity, @NotNull EndpointId endpointId) {
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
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
        return TYPE;
    }

    @Override
    public ComponentSchema schema() {
        return SCHEMA;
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
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // A value of the wrong type for its port is ignored.
        if (DRIVE.equals(port) && value instanceof SignalValue.Real drive) {
            blockEntity.setPlantDrive(drive.value());
        } else if (PIVOT.equals(port) && value instanceof SignalValue.Real pivot) {
            blockEntity.setPlantPivot(pivot.value());
        }
    }

    @Override
    public @Nullable SignalValue readPhysicsOutput(String port) {
        return null;
    }
}
