// Stand-in for Create's DirectionalAxisKineticBlock: a facing block whose shaft axis is picked by a boolean property.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class DirectionalAxisKineticBlock extends Block {
    public static final BooleanProperty AXIS_ALONG_FIRST_COORDINATE = BooleanProperty.create("axis_along_first_coordinate");

    protected DirectionalAxisKineticBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
