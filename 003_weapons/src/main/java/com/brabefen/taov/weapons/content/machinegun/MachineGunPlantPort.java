package com.brabefen.taov.weapons.content.machinegun;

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
 * Plant port of the machine gun: one boolean fire input.
 */
public final class MachineGunPlantPort extends BlockEntityPlantPort<MachineGunBlockEntity> {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("taov_weapons:plant/machine_gun");
    /**
     * Held true, the weapon fires as if powered by redstone.
     */
    public static final String FIRE = "fire";
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(PortDef.input(FIRE, SignalType.BOOLEAN)),
            List.of()
    );

    public MachineGunPlantPort(@NotNull MachineGunBlockEntity blockEntity, @NotNull EndpointId endpointId) {
        super(blockEntity, endpointId, TYPE, SCHEMA);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // A value of the wrong type for its port is ignored.
        if (FIRE.equals(port) && value instanceof SignalValue.Bool fire) {
            blockEntity.setPlantFireActive(fire.value());
        }
    }
}
