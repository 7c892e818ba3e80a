/*
 * Registers the mod's sound events in a deferred register bound by register: three variable-range
 * events and five fixed-range ones. Each helper uses the same string as both the registry path and
 * the event's location, through TaovWeapons.id.
 */
package com.brabefen.taov.weapons.registry;

import com.brabefen.taov.weapons.TaovWeapons;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.NotNull;

public final class TaovWeaponSoundEvents {
    private static final DeferredRegister<SoundEvent> REGISTER = DeferredRegister.create(Registries.SOUND_EVENT, "taov_weapons");

    /**
     * Dotted ids such as "weaponhud.rwr" are used unchanged as the location path.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PULL_UP = register("pull_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> RWR = register("weaponhud.rwr");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCANED = register("weaponhud.scaned");

    /**
     * Fire sounds carry a fixed 320-block range and servo sounds 64, no matter what volume they
     * are played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AUTOCANNON_FIRE = registerFixed("weapon.autocannon_fire", 320.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> AT4_FIRE = registerFixed("weapon.at4_fire", 320.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> GUN_SERVO_START = registerFixed("weapon.gun_servo_start", 64.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> GUN_SERVO_LOOP = registerFixed("weapon.gun_servo_loop", 64.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> GUN_SERVO_STOP = registerFixed("weapon.gun_servo_stop", 64.0F);

    private TaovWeaponSoundEvents() {
    }

    public static void register(@NotNull IEventBus modEventBus) {
        REGISTER.register(modEventBus);
    }

    /**
     * A variable-range event is heard up to 16 blocks, scaled by volume above 1; for example,
     * volume 2 reaches 32.
     */
    private static @NotNull DeferredHolder<SoundEvent, SoundEvent> register(@NotNull String id) {
        return REGISTER.register(id, () -> SoundEvent.createVariableRangeEvent(TaovWeapons.id(id)));
    }

    private static @NotNull DeferredHolder<SoundEvent, SoundEvent> registerFixed(@NotNull String id, float range) {
        return REGISTER.register(id, () -> SoundEvent.createFixedRangeEvent(TaovWeapons.id(id), range));
    }
}
