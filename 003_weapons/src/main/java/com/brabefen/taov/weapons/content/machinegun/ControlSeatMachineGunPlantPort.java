/*
 * Connects the control-seat machine gun to the signal network through a fixed schema of two inputs
 * and one output. Incoming values are routed by port name and signal type to setters on the block
 * entity, and the aim output is read back from it on demand. The same AIM_FORWARD name serves as
 * both an input and an output port.
 */
package com.brabefen.taov.weapons.content.machinegun;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.taov.weapons.content.plant.BlockEntityPlantPort;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plant port of the control-seat machine gun: fire and aim inputs, and the current aim as output.
 */
public final class ControlSeatMachineGunPlantPort extends BlockEntityPlantPort<ControlSeatMachineGunBlockEntity> {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("taov_weapons:plant/control_seat_machine_gun");
    public static final String FIRE = "fire";
    /**
     * Input: a world-space direction that overrides the seat view. Output: the direction the gun
     * is aiming along.
     */
    public static final String AIM_FORWARD = "aim_forward";
    /**
     * Inputs: FIRE as boolean and AIM_FORWARD as a vector; output: AIM_FORWARD as a vector.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(PortDef.input(FIRE, SignalType.BOOLEAN), PortDef.input(AIM_FORWARD, SignalType.VEC3)),
            List.of(PortDef.output(AIM_FORWARD, SignalType.VEC3))
    );

    public ControlSeatMachineGunPlantPort(@NotNull ControlSeatMachineGunBlockEntity blockEntity, @NotNull EndpointId endpointId) {
        super(blockEntity, endpointId, TYPE, SCHEMA);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // A value of the wrong type for its port is ignored.
        if (FIRE.equals(port) && value instanceof SignalValue.Bool fire) {
            // Only a Bool sets the fire state; a Real or Vec3 sent to FIRE changes nothing.
            blockEntity.setPlantFireActive(fire.value());
        } else if (AIM_FORWARD.equals(port) && value instanceof SignalValue.Vec3 aim) {
            // The signal vector is copied into a Minecraft Vec3, and the write's sequence number
            // is passed along with it; the fire input is set without it.
            blockEntity.setBusAimForward(new Vec3(aim.x(), aim.y(), aim.z()), sequence);
        }
    }

    @Override
    public @Nullable SignalValue readPhysicsOutput(String port) {
        if (!AIM_FORWARD.equals(port)) {
            // FIRE has no output, so asking for it, or for any unknown name, returns null.
            return null;
        }
        Vec3 aim = blockEntity.readPlantAimForward();
        // Each read builds a new signal from the block entity's current aim, so it reflects the
        // latest state.
        return new SignalValue.Vec3(aim.x, aim.y, aim.z);
    }
}
