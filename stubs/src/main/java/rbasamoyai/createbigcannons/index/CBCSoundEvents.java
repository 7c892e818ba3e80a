// Stand-in for CBC's CBCSoundEvents: CBC's named sounds.
package rbasamoyai.createbigcannons.index;

import com.simibubi.create.AllSoundEvents;

import net.minecraft.resources.ResourceLocation;

public final class CBCSoundEvents {
    public static final AllSoundEvents.SoundEntry FIRE_AUTOCANNON =
            new AllSoundEvents.SoundEntry(ResourceLocation.fromNamespaceAndPath("createbigcannons", "fire_autocannon"));
    /** Heard when a big cannon fires. */
    public static final AllSoundEvents.SoundEntry FIRE_BIG_CANNON =
            new AllSoundEvents.SoundEntry(ResourceLocation.fromNamespaceAndPath("createbigcannons", "fire_big_cannon"));

    private CBCSoundEvents() {
    }
}
