// Stand-in for Synaxis' registered content the project uses: the control chair block and its block entity type; registered when this class loads.
package com.brabefen.synaxis;

import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlock;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class SynaxisBlocks {
    public static final ControlChairBlock CONTROL_CHAIR = Registry.register(BuiltInRegistries.BLOCK, id("control_chair"),
            new ControlChairBlock(BlockBehaviour.Properties.of().noOcclusion()));
    public static final BlockEntityType<ControlChairBlockEntity> CONTROL_CHAIR_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            id("control_chair"), BlockEntityType.Builder.<ControlChairBlockEntity>of(
                    (pos, state) -> new ControlChairBlockEntity(SynaxisBlocks.CONTROL_CHAIR_ENTITY, pos, state), CONTROL_CHAIR).build(null));

    private SynaxisBlocks() {
    }

    /** Loads the class, so its entries are registered (Synaxis' mod calls it in its RegisterEvent). */
    public static void register() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(Synaxis.ID, path);
    }
}
