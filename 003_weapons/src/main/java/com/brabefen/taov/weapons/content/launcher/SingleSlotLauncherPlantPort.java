package com.brabefen.taov.weapons.content.launcher;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.taov.weapons.content.plant.BlockEntityPlantPort;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Plant port shared by the single-slot launchers. Each launcher names its own component type and
 * may widen the schema; the inputs here are the ones every launcher has.
 */
public final class SingleSlotLauncherPlantPort extends BlockEntityPlantPort<AbstractSingleSlotLauncherBlockEntity> {
    /**
     * Held true, the launcher fires whenever it can; each rising edge of BURST queues one shot.
     */
    public static final String FIRE = "fire";
    public static final String BURST = "burst";
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(PortDef.input(FIRE, SignalType.BOOLEAN), PortDef.input(BURST, SignalType.BOOLEAN)),
            List.of()
    );

    public SingleSlotLauncherPlantPort(@NotNull AbstractSingleSlotLauncherBlockEntity blockEntity, @NotNull EndpointId endpointId) {
        super(blockEntity, endpointId, blockEntity.plantComponentType(), blockEntity.plantSchema());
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
