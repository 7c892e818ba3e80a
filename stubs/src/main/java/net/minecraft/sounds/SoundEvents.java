// Stand-in for Minecraft's SoundEvents: the vanilla sounds the code names, registered under minecraft ids.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent LEVER_CLICK = register("block.lever.click");
    public static final SoundEvent ANVIL_PLACE = register("block.anvil.place");
    public static final SoundEvent DISPENSER_LAUNCH = register("block.dispenser.launch");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = reference("block.note_block.pling");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder.Reference<SoundEvent> reference(String name) {
        SoundEvent event = register(name);
        // Builds its own reference around the event, where Minecraft keeps the reference that the
        // registry returns on registration.
        return new Holder.Reference<>(ResourceKey.create(Registries.SOUND_EVENT, event.getLocation()), event);
    }
}
