// Stand-in for Create's AllSoundEvents: named sound entries that play their sound event in a level.
package com.simibubi.create;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public final class AllSoundEvents {
    public static final SoundEntry CONTRAPTION_ASSEMBLE = new SoundEntry(ResourceLocation.fromNamespaceAndPath("create", "contraption_assemble"));

    private AllSoundEvents() {
    }

    /** One sound: its event is made from the id; playing goes through the level. */
    public static class SoundEntry {
        private final ResourceLocation id;
        private final SoundEvent event;

        public SoundEntry(@NotNull ResourceLocation id) {
            this.id = id;
            this.event = SoundEvent.createVariableRangeEvent(id);
        }

        public ResourceLocation getId() {
            return id;
        }

        public SoundEvent getMainEvent() {
            return event;
        }

        public void playOnServer(@NotNull Level level, @NotNull Vec3i pos) {
            level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, event, SoundSource.BLOCKS, 1.0f, 1.0f);
        }
    }
}
