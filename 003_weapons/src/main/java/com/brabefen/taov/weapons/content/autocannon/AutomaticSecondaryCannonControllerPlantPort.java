/*
 * Presents the automatic secondary cannon controller to the signal network as a physics endpoint.
 * It declares a fixed schema of four inputs and seven outputs. It builds its address from the
 * block entity's level, position and physics body, and passes every input write and output read to
 * the block entity. The public port-name constants are also used by the plant bridge to route
 * signals, so both sides key on the same strings. Apart from the owning block entity and its
 * endpoint id, the port keeps no state.
 */
package com.brabefen.taov.weapons.content.autocannon;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.PhysicsSafePlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.List;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 自动副炮控制器的物理控制端口，输入输出都转交给所属的 BlockEntity。 */
public final class AutomaticSecondaryCannonControllerPlantPort implements PhysicsSafePlantPort {
    public static final String TARGET_POSITION = "target_position";
    public static final String TARGET_VELOCITY = "target_velocity";
    public static final String TARGET_TTL_TICKS = "target_ttl_ticks";
    public static final String CLEAR_TARGET = "clear_target";
    public static final String TARGET_VALID = "target_valid";
    public static final String SOLUTION_VALID = "solution_valid";
    public static final String RAW_YAW = "raw_yaw";
    public static final String RAW_PITCH = "raw_pitch";
    public static final String DRIVE_YAW = "drive_yaw";
    public static final String DRIVE_PITCH = "drive_pitch";
    public static final String PREDICTION_CONFIDENCE = "prediction_confidence";

    /**
     * The declared types must match what the receiving code checks for. For example, a target
     * position must arrive as a VEC3 and a TTL as a REAL, or the bridge ignores the write.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(
                    PortDef.input(TARGET_POSITION, SignalType.VEC3),
                    PortDef.input(TARGET_VELOCITY, SignalType.VEC3),
                    PortDef.input(TARGET_TTL_TICKS, SignalType.REAL),
                    PortDef.input(CLEAR_TARGET, SignalType.BOOLEAN)
            ),
            List.of(
                    PortDef.output(TARGET_VALID, SignalType.BOOLEAN),
                    PortDef.output(SOLUTION_VALID, SignalType.BOOLEAN),
                    PortDef.output(RAW_YAW, SignalType.REAL),
                    PortDef.output(RAW_PITCH, SignalType.REAL),
                    PortDef.output(DRIVE_YAW, SignalType.REAL),
                    PortDef.output(DRIVE_PITCH, SignalType.REAL),
                    PortDef.output(PREDICTION_CONFIDENCE, SignalType.REAL)
            )
    );

    private final AutomaticSecondaryCannonControllerBlockEntity blockEntity;
    private final EndpointId endpointId;

    public AutomaticSecondaryCannonControllerPlantPort(@NotNull AutomaticSecondaryCannonControllerBlockEntity blockEntity, @NotNull EndpointId endpointId) {
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
    }

    @Override
    public @NotNull EndpointId endpointId() {
        return this.endpointId;
    }

    @Override
    public @NotNull EndpointAddress address() {
        // Before the block entity has a level, the address falls back to the overworld at the
        // block's position with no body id. Once a level exists, the address also carries the
        // physics body id.
        Level level = blockEntity.getLevel();
        return level == null ? EndpointAddress.of(Level.OVERWORLD, blockEntity.getBlockPos())
                : EndpointAddress.of(level, blockEntity.getBlockPos()).withBody(blockEntity.physicsBodyId());
    }

    @Override
    public @NotNull String deviceName() {
        return blockEntity.deviceName();
    }

    @Override
    public @NotNull ComponentTypeId componentType() {
        // Every instance reports this same component type id.
        return ComponentTypeId.of("taov_weapons:automatic_secondary_cannon_controller");
    }

    @Override
    public @NotNull ComponentSchema schema() {
        return SCHEMA;
    }

    @Override
    public boolean supportsDomain(ExecutionDomain domain) {
        // Only the two physics-substep domains, control and read-only, are accepted; every other
        // domain returns false.
        return domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY;
    }

    @Override
    public void writePhysicsInput(@NotNull String port, @NotNull SignalValue value, long sequence) {
        // The port name, value and sequence go through unchanged.
        blockEntity.writePhysicsInput(port, value, sequence);
    }

    @Override
    public @Nullable SignalValue readPhysicsOutput(@NotNull String port) {
        // Returns null when the block entity has no value for the port.
        return blockEntity.readPhysicsOutput(port);
    }
}
