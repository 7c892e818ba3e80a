package com.brabefen.taov.weapons.content.helm;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.taov.weapons.content.plant.BlockEntityPlantPort;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Plant port of the player helm: drive and pivot inputs, the same levers side redstone moves.
 */
public final class PlayerHelmPlantPort extends BlockEntityPlantPort<PlayerHelmBlockEntity> {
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

    public PlayerHelmPlantPort(@NotNull PlayerHelmBlockEntity blockEntity, @NotNull EndpointId endpointId) {
        super(blockEntity, endpointId, TYPE, SCHEMA);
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
}
