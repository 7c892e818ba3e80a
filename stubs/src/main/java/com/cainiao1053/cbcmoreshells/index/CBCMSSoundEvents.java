// Stand-in for CBC More Shells' CBCMSSoundEvents: its named sounds, handed to a registrar by register.
package com.cainiao1053.cbcmoreshells.index;

import java.util.List;
import java.util.function.Consumer;

import com.simibubi.create.AllSoundEvents;

import net.minecraft.resources.ResourceLocation;

public final class CBCMSSoundEvents {
    public static final AllSoundEvents.SoundEntry ROCKET_LAUNCH =
            new AllSoundEvents.SoundEntry(ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "rocket_launch"));

    private CBCMSSoundEvents() {
    }

    /** Hands every sound entry to the registrar (a mixin of the project cancels this). */
    public static void register(Consumer<AllSoundEvents.SoundEntry> registrar) {
        List.of(ROCKET_LAUNCH).forEach(registrar);
    }
}
