/*
 * Registers five sound events in a deferred register for the taov_arcade namespace. Each is a
 * variable-range event whose location TaovArcade.id builds from its registration id.
 */
package com.brabefen.taov.arcade.infrastructure.registry;

import com.brabefen.taov.arcade.TaovArcade;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.NotNull;

public final class ArcadeSoundEvents {

    /**
     * Declared before the holders because their initialisers call the private register, which
     * reads this field.
     */
    private static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(Registries.SOUND_EVENT, "taov_arcade");

    public static final DeferredHolder<SoundEvent, SoundEvent> ROTOR_LOOP = register("acoustic.rotor.loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_ENGINE = register("acoustic.jet.engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_TURBINE = register("acoustic.jet.turbine");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAR_IDLE = register("acoustic.car.idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAR_MOVE = register("acoustic.car.move");

    private ArcadeSoundEvents() {
    }

    public static void register(@NotNull IEventBus modEventBus) {
        REGISTER.register(modEventBus);
    }

    /**
     * The same string serves as the registry id and as the argument to TaovArcade.id for the sound
     * location. Variable range means the hearing distance follows the volume the sound is played
     * at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String id) {
        return REGISTER.register(id, () -> SoundEvent.createVariableRangeEvent(TaovArcade.id(id)));
    }
}
