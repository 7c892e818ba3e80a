/*
 * Registers, once per run, each block-entity type that can act as a weapon-HUD source. Each type
 * gets an id under the "weapon_hud/" path, a priority number and an accessor that reads and writes
 * its seat list as a WeaponHudBinding. Most types go through one generic helper. The two Create
 * Big Cannons mounts and the scope get their own descriptors, and the scope also supplies a
 * seat-optics snapshot provider. The type holders are resolved with get() inside register, so
 * those block-entity types have to exist by the time it runs.
 */
package com.brabefen.taov.weapons.weaponhud;

import com.brabefen.taov.core.seatoptics.SeatOpticsSnapshotProvider;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.WeaponHudBindingAccess;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.core.weaponhud.WeaponHudSourceDescriptor;
import com.brabefen.taov.core.weaponhud.WeaponHudSources;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.gun.GunBlockEntity;
import com.brabefen.taov.weapons.content.hellfire.HellFireDirectorBlockEntity;
import com.brabefen.taov.weapons.content.hellfire.HellFireRackBlockEntity;
import com.brabefen.taov.weapons.content.infodisplayer.InfoDisplayerBlockEntity;
import com.brabefen.taov.weapons.content.machinegun.ControlSeatMachineGunBlockEntity;
import com.brabefen.taov.weapons.content.machinegun.MachineGunBlockEntity;
import com.brabefen.taov.weapons.content.rocketpod.RocketPodBlockEntity;
import com.brabefen.taov.weapons.content.rocketrack.RocketRackBlockEntity;
import com.brabefen.taov.weapons.content.scope.ScopeBlockEntity;
import com.brabefen.taov.weapons.content.smokelauncher.SmokeLauncherBlockEntity;
import com.brabefen.taov.weapons.content.tau.TauRackBlockEntity;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.NotNull;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount.FixedCannonMountBlockEntity;
import rbasamoyai.createbigcannons.index.CBCBlockEntities;

public final class WeaponHudSourceRegistration {
    /**
     * Set on the first call to register, so later calls return before registering anything twice.
     */
    private static boolean registered;

    private WeaponHudSourceRegistration() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // The string becomes the id: "machine_gun" becomes
        // TaovWeapons.id("weapon_hud/machine_gun"), with priority 100.
        register(
                TaovWeaponBlockEntities.MACHINE_GUN.get(),
                MachineGunBlockEntity.class,
                "machine_gun",
                100
        );
        registerScope();
        register(
                TaovWeaponBlockEntities.GUN.get(),
                GunBlockEntity.class,
                "gun",
                100
        );
        register(
                TaovWeaponBlockEntities.CONTROL_SEAT_MACHINE_GUN.get(),
                ControlSeatMachineGunBlockEntity.class,
                "control_seat_machine_gun",
                100
        );
        register(
                TaovWeaponBlockEntities.ROCKET_POD.get(),
                RocketPodBlockEntity.class,
                "rocket_pod",
                90
        );
        register(
                TaovWeaponBlockEntities.ROCKET_RACK.get(),
                RocketRackBlockEntity.class,
                "rocket_rack",
                80
        );
        register(
                TaovWeaponBlockEntities.HELLFIRE_DIRECTOR.get(),
                HellFireDirectorBlockEntity.class,
                "hellfire_director",
                110
        );
        register(
                TaovWeaponBlockEntities.HELLFIRE_RACK.get(),
                HellFireRackBlockEntity.class,
                "hellfire_rack",
                85
        );
        register(
                TaovWeaponBlockEntities.INFO_DISPLAYER.get(),
                InfoDisplayerBlockEntity.class,
                "info_displayer",
                60
        );
        register(
                TaovWeaponBlockEntities.TAU_RACK.get(),
                TauRackBlockEntity.class,
                "tau_rack",
                85
        );
        register(
                TaovWeaponBlockEntities.SMOKE_LAUNCHER.get(),
                SmokeLauncherBlockEntity.class,
                "smoke_launcher",
                70
        );
        // Both cannon mount kinds are registered with the same id, "weapon_hud/cannon_mount", and
        // the same priority, 95.
        registerCannonMount();
        registerFixedCannonMount();
    }

    /**
     * CannonMountBlockEntity is not bounded by WeaponHudBindable here, so read and write cast each
     * instance. A mount instance that does not implement the interface would throw
     * ClassCastException on read or write.
     */
    private static void registerCannonMount() {
        WeaponHudSources.register(new WeaponHudSourceDescriptor<>(
                CBCBlockEntities.CANNON_MOUNT.get(),
                CannonMountBlockEntity.class,
                TaovWeapons.id("weapon_hud/cannon_mount"),
                95,
                new WeaponHudBindingAccess<>() {
                    @Override
                    @NotNull
                    public List<WeaponHudSeatRef> read(@NotNull CannonMountBlockEntity source) {
                        return ((WeaponHudBindable) source).weaponHudSeats();
                    }

                    // Replaces the stored binding with one built from the full list given. The
                    // linker passes the complete updated list, not a single added or removed seat.
                    @Override
                    public void write(
                            @NotNull CannonMountBlockEntity source,
                            @NotNull List<WeaponHudSeatRef> seats
                    ) {
                        ((WeaponHudBindable) source).setWeaponHudBinding(
                                WeaponHudBinding.ofSeats(seats)
                        );
                    }
                }
        ));
    }

    /**
     * Same shape as registerCannonMount, but for the fixed mount type. It shares that id and
     * priority, so both mount kinds resolve to one HUD id.
     */
    private static void registerFixedCannonMount() {
        WeaponHudSources.register(new WeaponHudSourceDescriptor<>(
                CBCBlockEntities.FIXED_CANNON_MOUNT.get(),
                FixedCannonMountBlockEntity.class,
                TaovWeapons.id("weapon_hud/cannon_mount"),
                95,
                new WeaponHudBindingAccess<>() {
                    @Override
                    @NotNull
                    public List<WeaponHudSeatRef> read(@NotNull FixedCannonMountBlockEntity source) {
                        return ((WeaponHudBindable) source).weaponHudSeats();
                    }

                    @Override
                    public void write(
                            @NotNull FixedCannonMountBlockEntity source,
                            @NotNull List<WeaponHudSeatRef> seats
                    ) {
                        ((WeaponHudBindable) source).setWeaponHudBinding(
                                WeaponHudBinding.ofSeats(seats)
                        );
                    }
                }
        ));
    }

    /**
     * The scope has the highest priority here, 120. It calls its binding methods directly with no
     * cast. The optics provider casts whatever block entity it is given to ScopeBlockEntity and
     * returns its opticsSnapshot.
     */
    private static void registerScope() {
        WeaponHudSources.register(new WeaponHudSourceDescriptor<>(
                TaovWeaponBlockEntities.SCOPE.get(),
                ScopeBlockEntity.class,
                TaovWeapons.id("weapon_hud/scope"),
                120,
                new WeaponHudBindingAccess<>() {
                    @Override
                    @NotNull
                    public List<WeaponHudSeatRef> read(@NotNull ScopeBlockEntity source) {
                        return source.weaponHudSeats();
                    }

                    @Override
                    public void write(@NotNull ScopeBlockEntity source, @NotNull List<WeaponHudSeatRef> seats) {
                        source.setWeaponHudBinding(WeaponHudBinding.ofSeats(seats));
                    }
                },
                Optional.of((SeatOpticsSnapshotProvider) blockEntity ->
                        ((ScopeBlockEntity) blockEntity).opticsSnapshot())
        ));
    }

    /**
     * The bound B extends BlockEntity & WeaponHudBindable makes the compiler check that each class
     * registered here implements the interface, which the cannon-mount descriptors cannot do. For
     * example, "rocket_pod" with priority 90 gives the id weapon_hud/rocket_pod at priority 90.
     */
    private static <B extends BlockEntity & WeaponHudBindable> void register(
            @NotNull BlockEntityType<B> type,
            @NotNull Class<B> sourceClass,
            @NotNull String executorPath,
            int priority
    ) {
        WeaponHudSources.register(new WeaponHudSourceDescriptor<>(
                type,
                sourceClass,
                TaovWeapons.id("weapon_hud/" + executorPath),
                priority,
                new WeaponHudBindingAccess<>() {
                    @Override
                    @NotNull
                    public List<WeaponHudSeatRef> read(@NotNull B source) {
                        return ((WeaponHudBindable) source).weaponHudSeats();
                    }

                    @Override
                    public void write(@NotNull B source, @NotNull List<WeaponHudSeatRef> seats) {
                        ((WeaponHudBindable) source).setWeaponHudBinding(WeaponHudBinding.ofSeats(seats));
                    }
                }
        ));
    }
}
