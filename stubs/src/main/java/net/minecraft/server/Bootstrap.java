// Stand-in for Minecraft's Bootstrap: loads the vanilla content classes so their entries are in the registries.
package net.minecraft.server;

import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** The start calls bootStrap() first, before the mods register their content (MinecraftServer calls it too). */
public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        // Same order as the registries: blocks before the items that place them.
        for (Object first : new Object[]{SoundEvents.LEVER_CLICK, Fluids.EMPTY, DataComponents.CUSTOM_DATA, Blocks.AIR, EntityType.PLAYER, Items.AIR}) {
            Objects.requireNonNull(first, "vanilla content failed to load");
        }
    }
}
