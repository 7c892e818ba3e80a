// Stand-in for Create's AllBlocks: the Create blocks the project looks for (the sixteen dyed seats) or runs on (the creative motor), registered when this class loads.
package com.simibubi.create;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    /** create:<color>_seat for each dye color. */
    public static final List<SeatBlock> SEATS = seats();

    public static final CreativeMotorBlock CREATIVE_MOTOR = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath(Create.ID, "creative_motor"), new CreativeMotorBlock(BlockBehaviour.Properties.of()));

    private AllBlocks() {
    }

    /** Loads the class, so its entries are registered (Create's mod calls it in its RegisterEvent). */
    public static void register() {
    }

    private static List<SeatBlock> seats() {
        List<SeatBlock> seats = new ArrayList<>();
        for (String color : COLORS) {
            seats.add(Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("create", color + "_seat"),
                    new SeatBlock(BlockBehaviour.Properties.of())));
        }
        return List.copyOf(seats);
    }
}
