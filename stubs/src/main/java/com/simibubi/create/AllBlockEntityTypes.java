// Stand-in for Create's AllBlockEntityTypes: the Create block entity types the project uses, registered when this class loads.
package com.simibubi.create;

import java.util.Set;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AllBlockEntityTypes {
    private static final BlockEntityType<ArmBlockEntity> MECHANICAL_ARM_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "mechanical_arm"), armType());

    public static final BlockEntityEntry<ArmBlockEntity> MECHANICAL_ARM = new BlockEntityEntry<>(() -> MECHANICAL_ARM_TYPE);
    private static final BlockEntityType<CreativeMotorBlockEntity> MOTOR_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "motor"), BlockEntityType.Builder.<CreativeMotorBlockEntity>of(
                    (pos, state) -> new CreativeMotorBlockEntity(AllBlockEntityTypes.MOTOR_TYPE, pos, state), AllBlocks.CREATIVE_MOTOR).build(null));
    public static final BlockEntityEntry<CreativeMotorBlockEntity> MOTOR = new BlockEntityEntry<>(() -> MOTOR_TYPE);

    private AllBlockEntityTypes() {
    }

    /** Loads the class, so its entries are registered (Create's mod calls it in its RegisterEvent). */
    public static void register() {
    }

    /**
     * The type lists no valid blocks, whereas Create ties its mechanical arm block entity type to
     * the mechanical arm block.
     */
    private static BlockEntityType<ArmBlockEntity> armType() {
        Object[] self = new Object[1];
        @SuppressWarnings("unchecked")
        BlockEntityType<ArmBlockEntity> type = new BlockEntityType<>(
                (pos, state) -> new ArmBlockEntity((BlockEntityType<ArmBlockEntity>) self[0], pos, state), Set.of());
        self[0] = type;
        return type;
    }
}
