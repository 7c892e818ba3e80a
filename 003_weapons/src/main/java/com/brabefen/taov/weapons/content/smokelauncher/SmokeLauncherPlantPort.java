package com.brabefen.taov.weapons.content.smokelauncher;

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
 * Plant port of the smoke launcher: rising edges of either boolean input queue a shot.
 */
public final class SmokeLauncherPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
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

    private final SmokeLauncherBlockEntity blockEntity;
    private final EndpointId endpointId;

    public SmokeLauncherPlantPort(@NotNull SmokeLauncherBlockEntity blockEntity, @NotNull EndpointId endpointId) {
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
        if (FIRE.equals(port) && value instanceof SignalValue.Bool fire) {
            blockEntity.setPlantFireActive(fire.value());
        } else if (BURST.equals(port) && value instanceof SignalValue.Bool burst) {
            blockEntity.setPlantBurstInput(burst.value());
        }
    }

    @Override
    public @Nullable SignalValue readPhysicsOutput(String port) {
        return null;
    }
}
