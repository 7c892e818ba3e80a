// Stand-in for Create's SeatBlock: a block players sit on (riding a SeatEntity).
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class SeatBlock extends Block {
    public SeatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
