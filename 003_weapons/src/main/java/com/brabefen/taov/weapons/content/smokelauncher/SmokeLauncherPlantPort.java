package com.brabefen.taov.weapons.content.smokelauncher;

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
 * Plant port of the smoke launcher: rising edges of either boolean input queue a shot.
 */
public final class SmokeLauncherPlantPort extends BlockEntityPlantPort<SmokeLauncherBlockEntity> {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("taov_weapons:plant/smoke_launcher");
    /**
     * Held true, the launcher fires whenever it can; each rising edge of BURST queues one shot.
     */
    public static final String FIRE = "fire";
    public static final String BURST = "burst";
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(PortDef.input(FIRE, SignalType.BOOLEAN), PortDef.input(BURST, SignalType.BOOLEAN)),
            List.of()
    );

    public SmokeLauncherPlantPort(@NotNull SmokeLauncherBlockEntity blockEntity, @NotNull EndpointId endpointId) {
        super(blockEntity, endpointId, TYPE, SCHEMA);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // A value of the wrong type for its port is ignored.
        if (FIRE.equals(port) && value instanceof SignalValue.Bool fire) {
            blockEntity.setPlantFireActive(fire.value());
        } else if (BURST.equals(port) && value instanceof SignalValue.Bool burst) {
            blockEntity.setPlantBurstInput(burst.value());
        }
    }
}
